package jetbrains.youtrack.reports.oldRest

import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.reports.impl.XdReport

/**
 * Base of the computed data beans of the report types; each subclass adds its own elements.
 */
@XmlRootElement(name = "reportData")
@XmlType(name = "ReportDataBean")
open class ReportDataBean(report: XdReport<*>)
