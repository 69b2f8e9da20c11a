// Stand-in for the host's date arithmetic (jetbrains.youtrack.core.dates.DateMath).
package jetbrains.youtrack.core.dates

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

object DateMath {
    /** The start, in UTC, of the date that [time] has in [tz]: 2026-01-05T23:30+01:00 gives 2026-01-05T00:00Z. */
    fun getSameDateStartInUTC(time: Long, tz: DateTimeZone): Long =
            DateTime(time, tz).toLocalDate().toDateTimeAtStartOfDay(DateTimeZone.UTC).millis
}
