package jetbrains.youtrack.reports.impl.distribution

import jetbrains.charisma.keyword.userFieldService
import jetbrains.charisma.persistent.parser
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.reports.ReportCalculationException
import jetbrains.youtrack.reports.ReportCalculationMonitor
import jetbrains.youtrack.reports.ReportDataCalculator
import jetbrains.youtrack.reports.ReportsService
import jetbrains.youtrack.reports.filterFieldPresentation
import jetbrains.youtrack.reports.getComparator
import jetbrains.youtrack.reports.getDisplayNameWithoutMe
import jetbrains.youtrack.reports.getQueryString
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.XdReportAxis
import jetbrains.youtrack.reports.impl.distribution.matrix.XdIssueReportSortOrder
import jetbrains.youtrack.reports.loadParams
import jetbrains.youtrack.reports.sortedBy
import jetbrains.youtrack.reports.toDebugString
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.intersect
import mu.KLogging
import org.springframework.beans.factory.annotation.Autowired

/**
 * Distributes the issues of a report over the values of one axis field: one column per value with the number of
 * issues that have it.
 */
abstract class AbstractDistributionReportDataCalculator<R : XdReport<ColumnsDataJson>> : ReportDataCalculator<ColumnsDataJson, R> {
    private companion object : KLogging()

    @Autowired
    private lateinit var reportsService: ReportsService

    /**
     * Issues the report is limited to besides its query, or null for no limit.
     */
    abstract fun getSpecificIssues(report: R): XdQuery<XdIssue>?

    abstract fun getAxis(report: R): XdReportAxis?

    abstract fun getSortOrder(report: R): XdIssueReportSortOrder

    override fun calculate(report: R, monitor: ReportCalculationMonitor): ColumnsDataJson {
        val parserContext = Context()
        val parsed = parser.parse(report.projects.entityIterable, report.query, parserContext)
        val issues = reportsService.issuesOf(report, parsed, parserContext).let { issues ->
            getSpecificIssues(report)?.let { issues intersect it } ?: issues
        }

        val axis = getAxis(report)
        val field = axis?.field
        if (field == null) {
            logger.error { "Can not find field for ${axis?.toDebugString()}" }
            throw ReportCalculationException("Incorrect report field settings, report requested non-existent ${axis?.filterFieldPresentation()}")
        }

        // Params come in the field's own order; the comparator of the report's projects gives the natural order,
        // which may differ when the projects use different bundles of the field.
        val params = parsed.loadParams(issues, field, report.owner)?.foundParams.orEmpty()
        val naturalOrder = params.sortedWith(compareBy(field.getComparator(report.readableProjects)) { it.filterField })
        val columns = params.mapIndexed { index, param ->
            ColumnJson.of(param, parsed.getQueryString(param), param.getDisplayNameWithoutMe(), param.issuesFilter.count(), index,
                    userFieldService.getAvatarUrl(param.filterField), userFieldService.getUserRingId(param.filterField)).apply {
                naturalSortIndex = naturalOrder.indexOf(param)
                monitor.progress = (index + 1) * 100 / params.size
            }
        }
        return ColumnsDataJson(columns.sortedBy(getSortOrder(report)))
    }
}
