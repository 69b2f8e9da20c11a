/*
 * Wraps one TimeReportGroupView as a resource entity whose id is the group name, so groups are
 * told apart only by name. Estimation and duration are converted to PeriodValue like the report
 * totals, and lines become new TimeReportLine wrappers on each call.
 */
package jetbrains.youtrack.reports.impl.time.gap

import com.fasterxml.jackson.annotation.JsonIgnore

import jetbrains.gap.resource.Entity
import jetbrains.youtrack.reports.impl.time.TimeReportGroupView
import jetbrains.youtrack.timetracking.periodField.PeriodValue
import jetbrains.youtrack.timetracking.persistence.IssueWorkItemImpl

open class TimeReportGroup(@JsonIgnore private val _group: TimeReportGroupView? = null) : Entity() {
    override val id: String get() = group.name

    open fun getName(): String = group.name
    open fun getEstimation(): PeriodValue = PeriodValue(IssueWorkItemImpl.intToTimePeriod(group.estimation))
    open fun getDuration(): PeriodValue = PeriodValue(IssueWorkItemImpl.intToTimePeriod(group.duration))
    open fun getLines(): List<TimeReportLine> = group.lines.map { TimeReportLine(it) }

    /**
     * Reading any member, id included, on an instance built without a view throws
     * NullPointerException.
     */
    @get:JsonIgnore
    private val group: TimeReportGroupView get() = _group ?: throw NullPointerException("Not initialized with group data")
}
