/*
 * Exposes a matrix report's JSON data and its report settings as read-only properties, each
 * recomputed from the two constructor values on every access. Any property that reaches data or
 * report throws NullPointerException when the matching constructor argument was left null.
 */
package jetbrains.youtrack.reports.impl.distribution.matrix.gap

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.main.doInRootServletUrl
import jetbrains.youtrack.reports.toIssuesQueries
import jetbrains.youtrack.reports.toQueriesUrls
import jetbrains.youtrack.reports.impl.distribution.matrix.MatrixReportDataJson
import jetbrains.youtrack.reports.impl.gap.Column
import jetbrains.youtrack.reports.impl.gap.ReportAxis
import jetbrains.youtrack.reports.impl.gap.ReportData

class MatrixReportData(
    @field:JsonIgnore private val _data: MatrixReportDataJson? = null,
    @field:JsonIgnore private val _report: MatrixReport? = null) : ReportData() {

    override val id get() = "issueReportData"

    /**
     * Each raw x entry is paired with the report to build a Column; ycolumns does the same for the
     * y entries.
     */
    val xcolumns get() = data.xcolumns.toList().map { Column(it, report) }
    val ycolumns get() = data.ycolumns.toList().map { Column(it, report) }
    val counts get() = data.counts.map { it.toList() }
    val queryStrings get() = data.queryStrings.map { listOf(*it) }
    /**
     * Throws if the report has no x axis; yfilter does the same for the y axis.
     */
    val xfilter: ReportAxis get () = report.xaxis!!
    val yfilter: ReportAxis get() = report.yaxis!!

    /**
     * Both lists come from the same queryStrings inside doInRootServletUrl, and each inner array
     * is turned into a list.
     */
    val queryUrls get() = doInRootServletUrl { report.xdEntity.toQueriesUrls(data.queryStrings).map { listOf(*it) } }
    val issuesQueries get() = doInRootServletUrl { report.xdEntity.toIssuesQueries(data.queryStrings).map { listOf(*it) } }

    /**
     * Only x column sizes are summed: sizes 3 and 4 give 7.
     */
    val total get() = xcolumns.sumBy { it.size }

    val tooBig get() = data.tooBig

    @get:JsonIgnore
    private val data get() = _data ?: throw NullPointerException("Not initialized with json data")

    @get:JsonIgnore
    private val report get() = _report ?: throw NullPointerException("Not initialized with report")
}
