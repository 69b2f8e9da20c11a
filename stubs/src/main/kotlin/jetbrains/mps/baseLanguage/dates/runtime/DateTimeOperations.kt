// Stand-in for the host's date runtime helpers (jetbrains.mps.baseLanguage.dates.runtime).
package jetbrains.mps.baseLanguage.dates.runtime

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormatter
import java.util.Locale

object DateTimeOperations {
    @JvmStatic
    fun convert(millis: Long, zone: DateTimeZone): DateTime = DateTime(millis, zone)

    @JvmStatic
    fun convert(millis: Long?, zone: DateTimeZone): DateTime? = millis?.let { DateTime(it, zone) }

    @JvmStatic
    fun print(dateTime: DateTime?, formatter: DateTimeFormatter, locale: Locale): String = dateTime?.let { formatter.withLocale(locale).print(it) } ?: ""
}
