/*
 * Builds the XML reportData body for a matrix report from its computed data, on top of the fields
 * that ReportDataBean supplies. Filters and counts pass through unchanged. Each axis column is
 * wrapped in MatrixReportColumnBean against the report's projects. The per-cell query strings
 * become URLs and issue queries through report extension functions.
 */
package jetbrains.youtrack.reports.oldRest

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.reports.impl.distribution.matrix.MatrixReportDataJson
import jetbrains.youtrack.reports.impl.distribution.matrix.XdMatrixReport
import jetbrains.youtrack.reports.toIssuesQueries
import jetbrains.youtrack.reports.toQueriesUrls

@XmlRootElement(name = "reportData")
@XmlType(name = "MatrixReportDataBean")
class MatrixReportDataBean(
        report: XdMatrixReport,
        data: MatrixReportDataJson
) : ReportDataBean(report) {

    @XmlElement(name = "xfilter")
    val xfilter = data.xfilter
    @XmlElement(name = "yfilter")
    val yfilter = data.yfilter
    /**
     * Adds up the size of every x column, starting at 0; for example, sizes 3, 5 and 2 give 10.
     * The y columns are not summed, and empty x columns give 0.
     */
    @XmlElement(name = "total")
    val total = data.xcolumns.fold(0, { a, b -> a + b.size })
    @XmlElement(name = "xcolumns")
    val xcolumns = data.xcolumns.map { MatrixReportColumnBean(it, report.projects) }
    @XmlElement(name = "ycolumns")
    val ycolumns = data.ycolumns.map { MatrixReportColumnBean(it, report.projects) }
    @XmlElement(name = "counts")
    val counts = data.counts
    @XmlElement(name = "queryUrls")
    val queryUrls = report.toQueriesUrls(data.queryStrings)
    @XmlElement(name = "issuesQueries")
    val issuesQueries = report.toIssuesQueries(data.queryStrings)
    /**
     * Starts at 0, and because the setter is private, only this class can change it.
     */
    @XmlElement(name = "omitted")
    var omitted = 0
        private set
}
