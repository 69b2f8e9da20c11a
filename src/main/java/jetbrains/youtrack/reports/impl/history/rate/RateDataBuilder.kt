/*
 * Builds per-day positive and negative counts for rate reports by replaying issue history over the
 * report's date range. build walks every issue updated since the range start and reads its
 * reconstructed events newest first. Each event inside the range is routed to its day's DayData.
 * Subclasses decide which events count as positive or negative and name the two series. build then
 * emits parallel arrays of day timestamps and counts, with each day start converted through the
 * report owner's time zone.
 */
package jetbrains.youtrack.reports.impl.history.rate

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.prototypes
import jetbrains.charisma.customfields.complex.state.singleStateFieldType
import jetbrains.charisma.service.issueState
import jetbrains.charisma.smartui.parser.date.DatePeriod
import jetbrains.mps.internationalization.runtime.LocaleUtil
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.dates.DateMath
import jetbrains.youtrack.event.rollback.eventRollbackService
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.reports.ReportCalculationException
import jetbrains.youtrack.reports.ReportCalculationMonitor
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.history.DayDistributedDataBuilder
import jetbrains.youtrack.reports.reportsService
import kotlinx.dnq.query.ge
import kotlinx.dnq.query.query
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.size
import jetbrains.youtrack.persistent.timezone

abstract class RateDataBuilder(private val report: XdReport<*>, period: DatePeriod, now: Long) :
        DayDistributedDataBuilder<RateDataBuilder.DayData>(period, now) {

    fun build(monitor: ReportCalculationMonitor): RateReportDataJson {
        init()

        collectComplementaryEvents(monitor)

        val timestamps = ArrayList<Long>()
        val positive = ArrayList<Int>()
        val negative = ArrayList<Int>()
        val reportTimeZone = timezone(report.owner)
        // Days where both counts are zero are skipped, so the three lists stay the same length.
        // For example, days with counts (2,0), (0,0) and (1,3) give two timestamps, positive [2,1]
        // and negative [0,3].
        for ((dayTime, dayData) in data) {
            if (dayData.isNotEmpty()) {
                timestamps.add(DateMath.getSameDateStartInUTC(dayTime, reportTimeZone))
                positive.add(dayData.positive)
                negative.add(dayData.negative)
            }
        }

        return RateReportDataJson(
                timestamps,
                positive,
                negative,
                getPositiveSeriesId(),
                getNegativeSeriesId(),
                DateMath.getSameDateStartInUTC(from, reportTimeZone),
                DateMath.getSameDateStartInUTC(till, reportTimeZone)
        )
    }

    protected abstract fun getPositiveSeriesId(): String

    protected abstract fun getNegativeSeriesId(): String

    protected abstract fun isPositive(event: Event): Boolean

    protected abstract fun isNegative(event: Event): Boolean

    protected abstract fun isInteresting(event: Event): Boolean

    private fun handleEvent(event: Event) {
        if (!isInteresting(event)) {
            return
        }
        val timestamp = event.timestamp

        // Events are bucketed by the start of their day; a day missing from data aborts the whole
        // calculation.
        val dayData = data[getDayStart(timestamp)] ?: throw ReportCalculationException("Can not handle event with timestamp out of report range")

        // The positive check comes first, so an event matching both is counted only as positive.
        if (isPositive(event)) {
            dayData.positive++
        } else if (isNegative(event)) {
            dayData.negative++
        }
    }

    private fun collectComplementaryEvents(monitor: ReportCalculationMonitor) {
        // Issues whose last update is before the range start cannot have events inside the range,
        // so they are filtered out here.
        val issues = reportsService.issuesOf(report).query(XdIssue::updated ge from)
        val issuesSize = issues.size()
        var i = 0
        for (xdIssue in issues.asIterable()) {
            // events come newest first
            for (event in eventRollbackService.reconstructInMemoryReversedEvents(xdIssue.entity)) {
                val timestamp = event.timestamp
                // Because events run newest first, events at or after the range end are skipped,
                // and the first event before the range start ends the scan for this issue.
                if (timestamp >= till) continue
                if (timestamp < from) break
                handleEvent(event)
            }

            // Integer percentage. With 3 issues it reports 33, 66 and then 100. With no issues the
            // loop body never runs, so there is no division by zero.
            monitor.progress = 100 * ++i / issuesSize
        }
    }

    override fun createDayData(): DayData {
        return DayData()
    }

    protected fun findStatePrototype(): XdCustomFieldPrototype {
        val fieldName = issueState.getFieldName(LocaleUtil.DEFAULT_LOCALE)
        // The returned prototype is the first one of the single-state field type. It is returned
        // only when a prototype named after the default-locale State field exists; otherwise the
        // method throws.
        XdCustomFieldPrototype.findPrototype(fieldName)?.let {
            singleStateFieldType.prototypes.firstOrNull()?.let { return it }
        }

        val errorMsg = localizer.localizedMsg("RateDataBuilder.No_field_of_type_State_found_in_your_YouTrack_instance")
        throw ReportCalculationException(errorMsg)
    }

    /**
     * Mutable per-day tally, written only by handleEvent through the internal counters.
     */
    class DayData {
        internal var positive: Int = 0
        internal var negative: Int = 0
        fun isNotEmpty(): Boolean = positive != 0 || negative != 0
    }
}
