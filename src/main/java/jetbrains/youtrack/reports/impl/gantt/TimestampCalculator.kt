/*
 * Converts between timestamps and positions on a Gantt report axis measured in work days from the
 * report start. Both directions split the span into whole weeks, each worth daysAWeek work days.
 * They then walk the leftover days one at a time, counting or consuming only days whose bit is set
 * in workDaysMask, where bit 0 is Sunday. Every public call first rejects a zero daysAWeek or a
 * zero mask.
 */
package jetbrains.youtrack.reports.impl.gantt

import jetbrains.youtrack.reports.ReportCalculationException
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.Days
import kotlin.math.floor

class TimestampCalculator(val daysAWeek: Int,
                          val workDaysMask: Int,
                          val reportStartDate: Long,
                          val ownerTimeZone: DateTimeZone) {

    companion object {
        private const val MILLIS_IN_DAY = 24 * 60 * 60 * 1000L
    }

    /**
     * Counts work days from the report start to the day of time. For example, days 10 apart with
     * daysAWeek 5 give 5, plus the work days among the last 3 days. A time on or before the start
     * yields 0.
     */
    fun calculate(time: Long): Float {
        assertTimeTrackingSettingsInited()
        val startDate = DateTime(reportStartDate, ownerTimeZone)
        val timeValue = DateTime(time, DateTimeZone.UTC).withTimeAtStartOfDay()
        val daysBetween = Days.daysBetween(startDate, timeValue).days
        if (daysBetween <= 0) return 0f

        val weeksBetween = daysBetween / 7

        var result = weeksBetween * daysAWeek
        var current = startDate.plusWeeks(weeksBetween)
        while (current < timeValue) {
            // Joda numbers Monday 1 to Sunday 7, so % 7 turns Sunday into 0 to match the mask's
            // bit order.
            if ((current.dayOfWeek % 7).isWorkDay(workDaysMask)) {
                ++result
            }
            current = current.plusDays(1)
        }

        return result.toFloat()
    }

    /**
     * Turns a fractional work-day offset into a timestamp, the inverse of the other calculate.
     * With daysAWeek 5, an offset of 6.5 gives one whole week (7 calendar days) plus 1.5 work
     * days, which is 129600000 ms to spread over the following work days. A start point that lands
     * on a non-working day moves forward to the next work day, while an end point snaps back to
     * the close of the previous work day.
     */
    fun calculate(daysFromStart: Float, isStartPoint:Boolean = false): Long {
        assertTimeTrackingSettingsInited()

        val wholeWeeksGone = floor(daysFromStart / daysAWeek).toInt()
        val daysAfterWholeWeeksGone = floor((daysFromStart - wholeWeeksGone * daysAWeek) * MILLIS_IN_DAY).toLong()

        val t = reportStartDate + wholeWeeksGone * 7 * MILLIS_IN_DAY // start of the week
        val d0 = DateTime(t, ownerTimeZone)
        var t01Day = d0.dayOfWeek
        t01Day %= 7

        var t0 = d0.withTime(0, 0, 0, 0).getMillis()
        // t1 is midnight of the next day, the exclusive end of the day that contains t.
        var t1 = d0.withTime(23, 59, 59, 999).getMillis() + 1


        // An offset of zero is the very start, so the result is midnight of the first work day.
        if (daysFromStart == 0f) {
            while (!t01Day.isWorkDay(workDaysMask)) {
                t0 += MILLIS_IN_DAY
                t01Day = (t01Day + 1) % 7
            }
            return t0
        }


        if (daysAfterWholeWeeksGone == 0L) {
            if (isStartPoint) {
                // just begin fo the day
                if (t01Day.isWorkDay(workDaysMask)) {
                    return t
                }

                while (!t01Day.isWorkDay(workDaysMask)) {
                    t0 += MILLIS_IN_DAY
                    t01Day = (t01Day + 1) % 7
                }
                return t0
            } else {
                // just as the end of the previous day
                if (t01Day.isWorkDay(workDaysMask)) {
                    // This is the weekday of the millisecond before t, which is the previous day.
                    // t counts as an end only if that day was also worked; otherwise the end moves
                    // back to the close of the last work day.
                    val td = DateTime(t - 1, ownerTimeZone).dayOfWeek % 7
                    if (td.isWorkDay(workDaysMask)) {
                        return t
                    }

                    t1 -= MILLIS_IN_DAY
                    t01Day = (t01Day + 6) % 7
                }
                while (!t01Day.isWorkDay(workDaysMask)) {
                    t1 -= MILLIS_IN_DAY
                    t01Day = (t01Day + 6) % 7
                }
                return t1
            }
        }

        // Counting from midnight of t's day adds any time of day in t to the amount to spread.
        var millisToCount = daysAfterWholeWeeksGone + (t - t0)
        var result = t0
        var isEndInTheMiddleOfDay = false
        // spread the remaining work time over the following work days, skipping non-working ones
        while (millisToCount > 0) {
            if (t01Day.isWorkDay(workDaysMask)) {
                val millisToCountDec = kotlin.math.min(millisToCount, MILLIS_IN_DAY)
                if (millisToCount < MILLIS_IN_DAY) {
                    isEndInTheMiddleOfDay = true
                }
                millisToCount -= millisToCountDec
                // Each work day consumes at most one whole day, so result ends as that day's
                // midnight plus the partial amount on the last work day reached.
                result = t0 + millisToCountDec
            }
            t0 += MILLIS_IN_DAY
            t01Day = (t01Day + 1) % 7
        }

        if (isEndInTheMiddleOfDay) {
            // The loop has already advanced past the day holding result, so this steps back for
            // the start-point check.
            t01Day = (t01Day + 6) % 7
        }
        if (isStartPoint) {
            while (!t01Day.isWorkDay(workDaysMask)) {
                result += MILLIS_IN_DAY
                t01Day = (t01Day + 1) % 7
            }
        }

        return result
    }

    /**
     * Runs before the division by daysAWeek and before the searches for a work day.
     */
    private fun assertTimeTrackingSettingsInited() {
        if (daysAWeek == 0 || workDaysMask == 0) throw ReportCalculationException("The report cannot be calculated. The work days are not defined in the time tracking settings.")
    }

    /**
     * Tests bit n of the mask, where n is the day number with Sunday as 0.
     */
    private fun Int.isWorkDay(workDaysMask: Int): Boolean {
        // Infix calls group left to right, so this reads ((1 shl this) and workDaysMask) != 0.
        return 1 shl this and workDaysMask != 0
    }
}
