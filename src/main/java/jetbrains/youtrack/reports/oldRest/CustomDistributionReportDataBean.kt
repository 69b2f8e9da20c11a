package jetbrains.youtrack.reports.oldRest

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.reports.impl.elka.ElkaReportDataJson
import jetbrains.youtrack.reports.impl.elka.GroupJson
import jetbrains.youtrack.reports.impl.elka.XdElkaReport

/**
 * Series names, and per group its presentation and one count per series, in the series order.
 */
@XmlRootElement(name = "reportData")
@XmlType(name = "CustomDistributionReportDataBean")
class CustomDistributionReportDataBean(report: XdElkaReport, data: ElkaReportDataJson) : ReportDataBean(report) {
    @XmlElement(name = "serieses")
    val serieses: List<String> = data.serieses

    @XmlElement(name = "groups")
    val groups: List<GroupJson> = data.groups
}
