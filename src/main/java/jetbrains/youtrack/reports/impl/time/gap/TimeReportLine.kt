/*
 * Wraps one TimeReportLineView as a resource entity for a single report row. Text, issue and user
 * fields are passed through as they are, and duration and estimation are converted to PeriodValue.
 */
package jetbrains.youtrack.reports.impl.time.gap

import com.fasterxml.jackson.annotation.JsonIgnore

import jetbrains.gap.resource.Entity
import jetbrains.youtrack.reports.impl.time.TimeReportLineView
import jetbrains.youtrack.timetracking.periodField.PeriodValue
import jetbrains.youtrack.timetracking.persistence.IssueWorkItemImpl

open class TimeReportLine(@JsonIgnore private val _line: TimeReportLineView? = null) : Entity() {
    /**
     * Joins group name and line name with a hyphen, so group "dev" and line "fix" give the id
     * "dev-fix".
     */
    override val id get() = "${line.groupName}-${line.name}"

    open fun getName(): String? = line.name
    open fun getDescription(): String? = line.description
    open fun getDuration(): PeriodValue = PeriodValue(IssueWorkItemImpl.intToTimePeriod(line.duration))
    open fun getEstimation(): PeriodValue = PeriodValue(IssueWorkItemImpl.intToTimePeriod(line.estimation))
    open fun getGroupName(): String? = line.groupName
    open fun getIssueId(): String? = line.issueId
    open fun getIssueSummary(): String? = line.issueSummary
    open fun getUserName(): String? = line.userName
    /**
     * Each map entry becomes a WorkTypeDuration keyed by work type, in the map's iteration order.
     */
    open fun getTypeDurations(): List<WorkTypeDuration> =
            line.typeDurations.map { WorkTypeDuration(it.key, it.value) }.toList()

    /**
     * Any getter, id included, throws NullPointerException when no line view was given.
     */
    @get:JsonIgnore
    private val line: TimeReportLineView get() = _line ?: throw NullPointerException("Not initialized with line data")
}
