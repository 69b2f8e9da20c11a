/*
 * Wraps column-shaped distribution data as a reportData XML element. Each column becomes a
 * MatrixReportColumnBean that is resolved against the report's projects.
 */
package jetbrains.youtrack.reports.oldRest

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.distribution.ColumnsDataJson

@XmlRootElement(name = "reportData")
@XmlType(name = "FlatDistributionDataBean")
class FlatDistributionDataBean(report: XdReport<*>, data: ColumnsDataJson) : ReportDataBean(report) {

    /**
     * Computed once at construction and kept in the same order as data.columns.
     */
    @XmlElement(name = "xcolumns")
    val xcolumns = data.columns.map {
        MatrixReportColumnBean(it, report.projects)
    }
}
