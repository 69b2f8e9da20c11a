// Stand-in for the host's date formats (jetbrains.charisma.date): a user's date format name to its pattern.
package jetbrains.charisma.date

import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter
import java.util.Locale

object DateFormatter {
    private val patterns = mapOf("long" to "dd MMM yyyy", "iso" to "yyyy-MM-dd", "european" to "dd.MM.yyyy", "american" to "MM/dd/yyyy")

    /** The pattern of the named format; "long" for none or an unknown name. */
    fun getDatePatternForName(name: String?): String = patterns[name] ?: patterns.getValue("long")

    fun getDateFormatterForName(name: String?): DateTimeFormatter = DateTimeFormat.forPattern(getDatePatternForName(name)).withLocale(Locale.ENGLISH)
}

val dateFormatter get() = DateFormatter
