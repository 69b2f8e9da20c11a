/*
 * Serializes a single work type with its time spent. The int duration is turned into a period and
 * formatted once at construction, and only the resulting string is kept.
 */
package jetbrains.youtrack.reports.oldRest

import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.timetracking.persistence.IssueWorkItemImpl
import jetbrains.youtrack.timetracking.ui.Misc

@XmlRootElement(
    name = "line"
)
@XmlType(
    name = "WorkTypeDuration"
)
class WorkTypeDuration(workType: String, duration: Int) {
    @XmlAttribute(name = "workType")
    val workType = workType

    @XmlAttribute(name = "timeSpent")
    val timeSpent: String =
        Misc.getItemPeriodRepresentation(IssueWorkItemImpl.intToTimePeriod(duration), true)
}
