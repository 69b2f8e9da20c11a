/*
 * Counts issues for a matrix report over two axis fields. calculate parses the report query over
 * the report's projects, fetches the matching issues and tallies each pair of y and x values into
 * a row-then-column map, updating the monitor's progress as it goes. Rows and columns are held in
 * TreeSets ordered by each field's comparator, so the indices from newColumns follow that
 * iteration order. Totals are summed next, and a grid that is too large returns only the axis
 * presentations. Otherwise the count and query-string grids are filled and the columns are sorted
 * by the report's sort orders.
 */
package jetbrains.youtrack.reports.impl.distribution.matrix

import java.util.TreeMap
import java.util.TreeSet

import jetbrains.charisma.keyword.userFieldService
import jetbrains.charisma.parser.dateFieldService
import jetbrains.charisma.persistent.parser
import jetbrains.charisma.smartui.filter.FilterParam
import jetbrains.charisma.smartui.parser.search.IParseResult
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.reports.ReportCalculationException
import jetbrains.youtrack.reports.ReportCalculationMonitor
import jetbrains.youtrack.reports.ReportDataCalculator
import jetbrains.youtrack.reports.ReportsService
import jetbrains.youtrack.reports.comparatorOf
import jetbrains.youtrack.reports.filterFieldPresentation
import jetbrains.youtrack.reports.getDisplayNameWithoutMe
import jetbrains.youtrack.reports.getQueryString
import jetbrains.youtrack.reports.sortingValue
import jetbrains.youtrack.reports.toDebugString
import jetbrains.youtrack.reports.impl.distribution.ColumnJson

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.size

import mu.KLogging

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service("matrixReportDataCalculator")
class MatrixReportDataCalculator : ReportDataCalculator<MatrixReportDataJson, XdMatrixReport> {
    companion object : KLogging()

    @Autowired
    private lateinit var reportsService: ReportsService

    override val suitableReportTypes: List<XdMatrixReport.Companion> = listOf(XdMatrixReport)

    override fun calculate(report: XdMatrixReport, monitor: ReportCalculationMonitor): MatrixReportDataJson {
        val parserContext = Context()
        val parsed = parser.parse(report.projects.entityIterable, report.query, parserContext)
        val issues = reportsService.issuesOf(report, parsed, parserContext)

        // This total is the progress denominator; with zero issues the loop never runs, so nothing
        // is divided by zero.
        val issuesTotal = issues.size()

        // Both axis fields must resolve: a missing one is logged and thrown as a
        // ReportCalculationException before any issue is tallied.
        val xReportField = report.xReportAxis.field
        if (xReportField == null) {
            logger.error { "Can not find field for ${report.xReportAxis.toDebugString()}" }
            throw ReportCalculationException("Incorrect report field settings, report requested non-existent ${report.xReportAxis.filterFieldPresentation()}")
        }
        val yReportField = report.yReportAxis.field
        if (yReportField == null) {
            logger.error { "Can not find field for ${report.yReportAxis.toDebugString()}" }
            throw ReportCalculationException("Incorrect report field settings, report requested non-existent ${report.yReportAxis.filterFieldPresentation()}")
        }

        val xDateGrouping = dateFieldService.createGrouping(report.xGrouping?.entity)
        val yDateGrouping = dateFieldService.createGrouping(report.yGrouping?.entity)

        val readableProjects = report.readableProjects
        val xColumnsComparator = xReportField.comparatorOf(readableProjects)
        val yColumnsComparator = yReportField.comparatorOf(readableProjects)
        // These sets treat values the comparator deems equal as one column, and their sorted order
        // fixes each column's index.
        val xColumns = TreeSet<IFieldValue<out Any>>(xColumnsComparator)
        val yColumns = TreeSet<IFieldValue<out Any>>(yColumnsComparator)

        //First map: key is a row, second map key is a column, value is a count of issues
        val counts = TreeMap<IFieldValue<out Any>, MutableMap<IFieldValue<out Any>, Int>>(yColumnsComparator)
        var total = 0
        var issuesCount = 0
        val owner = report.owner
        for (issue in issues.asSequence()) {
            // An issue with no value on an axis adds no cells. A multi-valued issue counts once
            // per x,y pair, so total can exceed the number of issues.
            val xValues = xReportField.getValues(issue.entity, owner.entity, xDateGrouping)?.toList() ?: emptyList()
            val yValues = yReportField.getValues(issue.entity, owner.entity, yDateGrouping)?.toList() ?: emptyList()

            for (yValue in yValues) {
                // A row map is created only when there is at least one x value, so y values seen
                // without any x value never reach counts or yColumns.
                var xMap = counts[yValue]
                for (xValue in xValues) {
                    if (xMap == null) {
                        xMap = TreeMap<IFieldValue<out Any>, Int>(xColumnsComparator)
                        counts.put(yValue, xMap)
                        yColumns.add(yValue)
                    }

                    if (!xColumns.contains(xValue)) {
                        xColumns.add(xValue)
                    }
                    xMap.put(xValue, 1 + (xMap[xValue] ?: 0))
                    total += 1
                }
            }
            issuesCount += 1
            // Integer division: after 1 of 3 issues progress is 33, and it reaches 100 on the last
            // issue.
            monitor.progress = issuesCount * 100 / issuesTotal
        }

        val xParamsCols = newColumns(xColumns, xReportField, parsed, owner)
        val yParamsCols = newColumns(yColumns, yReportField, parsed, owner)

        // withIndex lines up with yParamsCols because both come from iterating yColumns in the
        // same order.
        for ((yCounter, yValue) in yColumns.withIndex()) {
            val xMap = counts[yValue]
            if (xMap != null) {
                var yTotal = 0

                val yParamCol = yParamsCols[yCounter]
                for (xValue in xColumns) {
                    xMap[xValue]?.let { yTotal += it }
                }
                yParamCol.column.size = yTotal
            }
        }

        val xLen = xParamsCols.size
        val yLen = yParamsCols.size

        //with more than 10000 cells only the axis presentations are returned
        if (xLen * yLen > XdMatrixReport.MAX_SIZE) {
            return MatrixReportDataJson(
                    xfilter = xReportField.presentation,
                    yfilter = yReportField.presentation,
                    tooBig = true
            )
        }

        // Grids are indexed [x][y]; a cell with no issues stays 0 and its query string stays null.
        val result = Array(xLen) { IntArray(yLen) }
        val queryStrings = Array(xLen) { arrayOfNulls<String>(yLen) }

        for ((yCounter, yParamCol) in yParamsCols.withIndex()) {
            val xMap = counts[yParamCol.value]
            if (xMap != null) {
                var yTotal = 0
                for ((xCounter, xValue) in xColumns.withIndex()) {

                    xMap[xValue]?.let {
                        val xParamCol = xParamsCols[xCounter]

                        // The cell's query string is built from the row param and the column param
                        // together.
                        queryStrings[xCounter][yCounter] = parsed.getQueryString(yParamCol.param, xParamCol.param)
                        result[xCounter][yCounter] = it
                        // Column sizes start at 0 in newColumns and accumulate here across all
                        // rows.
                        xParamCol.column.size += it
                        yTotal += it
                    }
                }

                yParamCol.column.size = yTotal
            }
        }

        // Sorting happens after the grids are filled, so grid indices keep comparator order rather
        // than the sorted order; naturalSortIndex records each column's original position.
        val xSortedColumns = xParamsCols.map { it.column }.sortedBy { it.sortingValue(report.xSortOrder) }
        val ySortedColumns = yParamsCols.map { it.column }.sortedBy { it.sortingValue(report.ySortOrder) }

        return MatrixReportDataJson(xSortedColumns, ySortedColumns, result, queryStrings, xReportField.presentation, yReportField.presentation)
    }

    /**
     * Builds one column per value in set order, each with a single-value filter param for the
     * field, its query string and display name, size 0, and the index as its position. The avatar
     * path and ring id come from userFieldService.
     */
    private fun newColumns(columns: Set<IFieldValue<out Any>>,
                           f: IField,
                           parsed: IParseResult,
                           owner: XdUser
    ): List<ParameterizedColumnJson> {
        return columns.mapIndexed { index, fieldValue ->
            val userAvatarPath = userFieldService.getAvatarUrl(fieldValue)
            val userRingId = userFieldService.getUserRingId(fieldValue)

            val param = FilterParam(f, true, true, listOf(fieldValue), parsed, owner.entity)
            ParameterizedColumnJson(param, fieldValue, ColumnJson.of(param, parsed.getQueryString(param), param.getDisplayNameWithoutMe(), 0, index, userAvatarPath, userRingId)).apply { column.naturalSortIndex = index }
        }
    }

    /**
     * Keeps the filter param and raw value beside the output column, so cells can look up counts
     * and build query strings.
     */
    class ParameterizedColumnJson(val param: FilterParam, val value: IFieldValue<out Any>, val column: ColumnJson)
}
