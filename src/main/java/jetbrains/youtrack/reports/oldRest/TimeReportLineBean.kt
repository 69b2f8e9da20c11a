/*
 * Serializes one time report line for XML. It copies the user, issue and group names, formats
 * duration and estimation as period strings, and builds a link to the issue. It also lists the
 * time spent per work type.
 */
package jetbrains.youtrack.reports.oldRest

import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.mps.webr.runtime.uri.QueryParameter
import jetbrains.youtrack.reports.impl.time.TimeReportLineView
import jetbrains.youtrack.timetracking.persistence.IssueWorkItemImpl
import jetbrains.youtrack.timetracking.ui.Misc

import webr.framework.url.UrlUtil

@XmlRootElement(
    name = "reportLine"
)
@XmlType(
    name = "TimeReportLineBean"
)
class TimeReportLineBean(line: TimeReportLineView) {
    @XmlAttribute(name = "userName")
    val userName = line.userName

    @XmlAttribute(name = "issueId")
    val issueId = line.issueId

    /**
     * The fragment "#tab=Time%20Tracking" is appended to the issueId parameter value itself, so it
     * is handled by UrlUtil together with that value.
     */
    @XmlAttribute(name = "issueUrl")
    val issueUrl: String = UrlUtil.getHtmlTemplateUri(
        "Issue",
        "issueId", QueryParameter("issueId", line.issueId + "#tab=Time%20Tracking")
    )

    @XmlAttribute(name = "issueSummary")
    val issueSummary = line.issueSummary

    @XmlAttribute(name = "duration")
    val duration: String =
        Misc.getItemPeriodRepresentation(IssueWorkItemImpl.intToTimePeriod(line.duration), true)

    @XmlAttribute(name = "estimation")
    val estimation: String =
        Misc.getItemPeriodRepresentation(IssueWorkItemImpl.intToTimePeriod(line.estimation), true)

    @XmlAttribute(name = "groupName")
    val groupName = line.groupName

    /**
     * One WorkTypeDuration per map entry, using the key as work type and the int value as time
     * spent; order follows the map's iteration order.
     */
    @XmlElement(name = "typeDurations")
    val typeDurations: List<WorkTypeDuration> = line.typeDurations.map { WorkTypeDuration(it.key, it.value) }
}
