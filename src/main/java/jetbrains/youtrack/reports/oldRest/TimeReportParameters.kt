/*
 * Time report parameters adding, as a boolean XML attribute, whether available time is taken per
 * user.
 */
package jetbrains.youtrack.reports.oldRest

import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

@XmlRootElement(name = "parameters")
@XmlType(name = "TimeReportParameters")
class TimeReportParameters(@XmlAttribute(name = "availablePerUser") val availablePerUser: Boolean) : ReportParameters()
