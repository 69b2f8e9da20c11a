/*
 * Serializes one group of a time report. Its duration and estimation totals are rendered as period
 * strings, and every line of the group is wrapped in a TimeReportLineBean.
 */
package jetbrains.youtrack.reports.oldRest

import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.reports.impl.time.TimeReportGroupView
import jetbrains.youtrack.timetracking.persistence.IssueWorkItemImpl
import jetbrains.youtrack.timetracking.ui.Misc

@XmlRootElement(
    name = "denormalizedItem"
)
@XmlType(
    name = "TimeReportGroupBean"
)
class TimeReportGroupBean(group: TimeReportGroupView) {
    @XmlAttribute(name = "name")
    val name = group.name

    @XmlAttribute(name = "duration")
    val duration: String =
        Misc.getItemPeriodRepresentation(IssueWorkItemImpl.intToTimePeriod(group.duration), true)

    @XmlAttribute(name = "estimation")
    val estimation: String =
        Misc.getItemPeriodRepresentation(IssueWorkItemImpl.intToTimePeriod(group.estimation), true)

    /**
     * Lines keep the group's order, and each is converted immediately when this bean is built.
     */
    @XmlElement(name = "lines")
    val lines: List<TimeReportLineBean> = group.lines.map { TimeReportLineBean(it) }
}
