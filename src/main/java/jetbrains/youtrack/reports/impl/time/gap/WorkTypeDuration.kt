/*
 * Pairs a work type name with an integer amount. Serialization shows the type and the amount
 * converted to PeriodValue, not the raw integer.
 */
package jetbrains.youtrack.reports.impl.time.gap

import com.fasterxml.jackson.annotation.JsonIgnore

import jetbrains.youtrack.timetracking.periodField.PeriodValue
import jetbrains.youtrack.timetracking.persistence.IssueWorkItemImpl

open class WorkTypeDuration(open val workType: String, @JsonIgnore val minutes: Int) {
    open fun getDuration(): PeriodValue = PeriodValue(IssueWorkItemImpl.intToTimePeriod(minutes))
}
