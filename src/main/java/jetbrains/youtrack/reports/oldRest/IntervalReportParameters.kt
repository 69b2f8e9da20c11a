/*
 * Interval report parameters adding the window size as an integer XML attribute of the parameters
 * root element.
 */
package jetbrains.youtrack.reports.oldRest

import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

@XmlRootElement(name = "parameters")
@XmlType(name = "IntervalReportParameters")
class IntervalReportParameters(@XmlAttribute(name = "windowSize") val windowSize: Int) : ReportParameters()
