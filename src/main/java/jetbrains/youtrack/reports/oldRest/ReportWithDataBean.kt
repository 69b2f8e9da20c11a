package jetbrains.youtrack.reports.oldRest

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.reports.impl.XdReport

/**
 * A report with its parameters, and its data or the data kept from before the running calculation.
 */
@XmlRootElement(name = "report")
@XmlType(name = "ReportWithDataBean")
class ReportWithDataBean(
        report: XdReport<*>,
        @field:XmlElement(name = "parameters") val parameters: ReportParameters,
        @field:XmlElement(name = "reportData") val reportData: ReportDataBean?,
        @field:XmlElement(name = "oldData") val oldData: ReportDataBean?
) : ReportBean(report)
