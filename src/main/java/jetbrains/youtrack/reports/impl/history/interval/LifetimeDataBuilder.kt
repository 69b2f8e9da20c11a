/*
 * Builds per-day lifetime statistics for an interval report. collectIntervalsIntersectedRange runs
 * each issue's events through the report's in/out predicates and passes each interval to
 * addInterval, which adds one age value to every day bucket the interval covers. build then turns
 * each day's ages into an IntervalGroup and splits the groups into parallel series. build calls
 * init first because addInterval expects data to already hold an entry for each day it touches.
 */
package jetbrains.youtrack.reports.impl.history.interval

import jetbrains.charisma.smartui.parser.date.DatePeriod
import jetbrains.youtrack.core.dates.DateMath
import jetbrains.youtrack.persistent.timezone
import jetbrains.youtrack.reports.ReportCalculationMonitor
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.history.DayDistributedDataBuilder
import jetbrains.youtrack.reports.reportsService
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.size

class LifetimeDataBuilder(private val report: XdAbstractIntervalReport, period: DatePeriod, now: Long) :
        DayDistributedDataBuilder<LifetimeDataBuilder.DayData>(period, now) {

    /**
     * Adds one interval to every day it spans, starting at the later of from and the interval's
     * day start. A missing outTime means the interval is still open, so it is measured up to now.
     */
    private fun addInterval(inTime: Long, outTime: Long?) {
        val notNullOutTime: Long = outTime ?: now
        val wasNotNow = notNullOutTime != now

        // Intervals that began before the range still contribute from the first day onward, with
        // ages measured from their real inTime.
        var t = if (inTime < from) from else getDayStart(inTime)
        while (t < till) {
            // one day in milliseconds
            val nextDay = t + MILLIS_PER_DAY
            val dayData = data[t]!!
            // For an interval that stays open through this day, record its age at the day's end.
            // For example, inTime 10:00 on day 0 gives 14h on day 0 and 38h on day 1.
            if (notNullOutTime >= nextDay) {
                dayData.lifetimes.add(nextDay - inTime)
            } else if (notNullOutTime >= t) {
                dayData.lifetimes.add(notNullOutTime - inTime)
                // Only a real out event counts as a death; an open interval ending at now does
                // not.
                if (wasNotNow) {
                    ++dayData.died
                }
                return
            }
            t = nextDay
        }
    }

    /**
     * Pairs an in event with the out event seen just before it in iteration order, and counts the
     * in event as an open interval when no out is pending.
     */
    private fun collectIntervalsIntersectedRange(monitor: ReportCalculationMonitor) {
        val issues = reportsService.issuesOf(report)
        val n = issues.size()
        var i = 0

        val allowedState = report.allowedState
        for (issue in issues.asSequence()) {
            var outTime: Long? = null
            // Events that are neither in nor out are skipped. Walking stops after the first in or
            // out event dated before from.
            for (event in report.getEvents(issue)) {
                val timestamp = event.timestamp
                if (report.isOutEvent(event, allowedState)) {
                    outTime = timestamp
                    if (timestamp >= from) {
                        continue
                    }
                } else if (report.isInEvent(event, allowedState)) {
                    if (outTime != null) {
                        if (timestamp < till) {
                            addInterval(timestamp, outTime)
                        }
                        outTime = null
                    } else if (timestamp < till) {
                        addInterval(timestamp, null)
                    }
                    if (timestamp >= from) {
                        continue
                    }
                } else {
                    continue
                }
                break
            }
            // Progress is an integer percent of the issues processed so far.
            monitor.progress = 100 * ++i / n
        }
    }

    fun build(windowSize: Int, monitor: ReportCalculationMonitor): IntervalReportDataJson {
        init()
        collectIntervalsIntersectedRange(monitor)

        val groups = mutableListOf<IntervalGroup>()
        // A windowSize of 0 falls back to a 30-day window, so the window is 30 * MILLIS_PER_DAY.
        val windowWidth = (if (windowSize == 0) GUARD_DEFAULT_WINDOW_SIZE else windowSize) * MILLIS_PER_DAY
        val timezone = timezone(report.owner)
        for ((day, dayData) in data) {
            groups.add(dayData.calculate(DateMath.getSameDateStartInUTC(day, timezone), windowWidth))
        }

        return IntervalReportDataJson(
                groups.map { it.timestamp },
                groups.map { it.max },
                groups.map { it.avg },
                groups.map { it.min },
                groups.map { it.mmx },
                groups.map { it.mvg },
                groups.map { it.positive },
                groups.map { it.negative }
        )
    }

    override fun createDayData() = DayData()


    /**
     * positive holds the day's death count, and negative holds the remaining ages that are not
     * deaths.
     */
    data class IntervalGroup(
            val timestamp: Long,
            val max: Long,
            val avg: Long,
            val min: Long,
            val mmx: Long,
            val mvg: Long,
            val positive: Int,
            val negative: Int
    )

    class DayData {
        internal val lifetimes: ArrayList<Long> = ArrayList()
        internal var died = 0

        // max, avg and min cover all ages. mmx and mvg cover only ages within the window. For
        // example, ages 2d, 5d and 40d with a 30d window give max 40d, avg about 15.7d, min 2d,
        // mmx 5d and mvg 3.5d.
        internal fun calculate(timestamp: Long, windowWidth: Long): IntervalGroup {
            val n = lifetimes.size
            if (n == 0) {
                return IntervalGroup(timestamp, 0, 0, 0, 0, 0, 0, 0)
            }

            var t = 0L
            var minT = Long.MAX_VALUE
            var maxT = 0L
            var mmxT = 0L
            var mvgT = 0L
            var mmxN = 0
            for (l in lifetimes) {
                t += l
                if (l > maxT) {
                    maxT = l
                }
                if (l < minT) {
                    minT = l
                }

                if (l <= windowWidth) {
                    if (l > mmxT) {
                        mmxT = l
                    }
                    mvgT += l
                    ++mmxN
                }
            }
            val avgT = t / n
            // Guards against division by zero when every age exceeds the window.
            val mvgAverage = if (mmxN == 0) 0L else mvgT / mmxN

            return IntervalGroup(timestamp, maxT, avgT, minT, mmxT, mvgAverage, died, n - died)
        }
    }

    companion object {
        private const val GUARD_DEFAULT_WINDOW_SIZE = 30
    }
}
