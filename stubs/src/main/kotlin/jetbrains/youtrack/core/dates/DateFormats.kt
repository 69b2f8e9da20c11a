// Stand-in for the host's named date formats (jetbrains.youtrack.core.dates).
package jetbrains.youtrack.core.dates

import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

object DateFormats {
    private val patterns = mapOf("optimal" to "d MMM yyyy HH:mm", "date" to "d MMM yyyy", "iso" to "yyyy-MM-dd'T'HH:mm:ss")

    @JvmStatic
    fun getFormatter(name: String): DateTimeFormatter =
            DateTimeFormat.forPattern(patterns[name] ?: throw IllegalArgumentException("Unknown date format $name"))
}
