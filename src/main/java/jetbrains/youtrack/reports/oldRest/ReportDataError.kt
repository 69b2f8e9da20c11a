package jetbrains.youtrack.reports.oldRest

import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.reports.impl.XdReport

/**
 * The data of a report whose calculation failed: the error kind and its message.
 */
@XmlRootElement(name = "reportData")
@XmlType(name = "ReportDataError")
class ReportDataError(report: XdReport<*>) : ReportDataBean(report) {
    @XmlAttribute(name = "error")
    val error: String? = report.error?.name

    @XmlElement(name = "errorMessage")
    val errorMessage: String? = report.errorMessage
}
