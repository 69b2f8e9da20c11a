/*
 * Exposes a TimeReportDataView as report data with a fixed id. Each getter reads the view through
 * data when called. Integer totals go through IssueWorkItemImpl.intToTimePeriod and are wrapped in
 * PeriodValue, and each group view is wrapped in a TimeReportGroup, which wraps its own lines the
 * same way.
 */
package jetbrains.youtrack.reports.impl.time.gap

import com.fasterxml.jackson.annotation.JsonIgnore

import jetbrains.youtrack.reports.impl.gap.ReportData
import jetbrains.youtrack.reports.impl.time.TimeReportDataView
import jetbrains.youtrack.timetracking.periodField.PeriodValue
import jetbrains.youtrack.timetracking.persistence.IssueWorkItemImpl

open class TimeReportData(@JsonIgnore private val _data: TimeReportDataView? = null) : ReportData() {
    override val id get() = "time_data"

    open fun getLine(): String? = data.lineFactoryId
    open fun getEstimation(): PeriodValue = PeriodValue(IssueWorkItemImpl.intToTimePeriod(data.totalEstimation))
    open fun getDuration(): PeriodValue = PeriodValue(IssueWorkItemImpl.intToTimePeriod(data.totalDuration))
    /**
     * Builds new TimeReportGroup wrappers on every call, keeping the view's group order.
     */
    open fun getGroups(): List<TimeReportGroup> = data.groups.map { TimeReportGroup(it) }

    /**
     * Every getter reads through this accessor, so an instance made with the default null view can
     * be built but throws NullPointerException on its first getter call.
     */
    @get:JsonIgnore
    private val data: TimeReportDataView get() = _data ?: throw NullPointerException("Not initialized with view data")
}
