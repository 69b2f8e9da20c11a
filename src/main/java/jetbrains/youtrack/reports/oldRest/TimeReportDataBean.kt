/*
 * Turns a time report's computed data into the XML root element. Report-wide estimation and
 * duration totals become formatted period strings. Each group becomes a TimeReportGroupBean, which
 * in turn builds its line beans, so constructing this object converts the whole group and line
 * tree at once.
 */
package jetbrains.youtrack.reports.oldRest

import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.reports.impl.time.TimeReportDataView
import jetbrains.youtrack.reports.impl.time.XdTimeReport
import jetbrains.youtrack.timetracking.persistence.IssueWorkItemImpl
import jetbrains.youtrack.timetracking.ui.Misc

@XmlRootElement(
    name = "timeReportData"
)
@XmlType(
    name = "TimeReportDataBean"
)
class TimeReportDataBean(report: XdTimeReport, reportDto: TimeReportDataView, perUser: Boolean) :
    ReportDataBean(report) {

    @XmlAttribute(name = "groupBy")
    val groupBy = report.groupingName

    /**
     * The int total goes through intToTimePeriod and is then rendered with the flag true; the
     * group, line and work-type beans use the same two steps.
     */
    @XmlAttribute(name = "estimation")
    val estimation: String =
        Misc.getItemPeriodRepresentation(IssueWorkItemImpl.intToTimePeriod(reportDto.totalEstimation), true)

    @XmlAttribute(name = "duration")
    val duration: String =
        Misc.getItemPeriodRepresentation(IssueWorkItemImpl.intToTimePeriod(reportDto.totalDuration), true)

    @XmlElement(name = "groups")
    val groups: List<TimeReportGroupBean> = reportDto.groups.map { TimeReportGroupBean(it) }

    /**
     * perUser is taken from the caller rather than read from the report, so it reflects how this
     * data was requested.
     */
    @XmlAttribute(name = "perUser")
    val perUser: Boolean = perUser
}
