/*
 * Supplies column data for flat distribution reports, including the per-assignee and per-project
 * kinds. It fills the hooks that the abstract distribution calculator declares: the report's axis,
 * its sort order and no extra issue query. It is registered as a Spring service under an explicit
 * bean name.
 */
package jetbrains.youtrack.reports.impl.distribution.flat

import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.reports.impl.XdReportAxis
import jetbrains.youtrack.reports.impl.XdReportEntityType
import jetbrains.youtrack.reports.impl.distribution.AbstractDistributionReportDataCalculator
import jetbrains.youtrack.reports.impl.distribution.ColumnsDataJson
import jetbrains.youtrack.reports.impl.distribution.matrix.XdIssueReportSortOrder
import kotlinx.dnq.query.XdQuery
import mu.KLogging
import org.springframework.stereotype.Service

@Service("flatReportDataCalculator")
class FlatDistributionReportDataCalculator : AbstractDistributionReportDataCalculator<XdFlatDistributionReport>() {

    companion object : KLogging()

    /**
     * These are the report types this calculator serves, each given by the companion of a report
     * class that yields ColumnsDataJson.
     */
    override val suitableReportTypes: List<XdReportEntityType<ColumnsDataJson, *>> = listOf(
            XdIssuesPerAssigneeReport.Companion,
            XdIssuesPerProjectReport.Companion,
            XdFlatDistributionReport.Companion
    )

    /**
     * Always null, because flat reports supply no specific issue query of their own.
     */
    override fun getSpecificIssues(report: XdFlatDistributionReport): XdQuery<XdIssue>? = null
    override fun getAxis(report: XdFlatDistributionReport): XdReportAxis? = report.xReportAxis
    override fun getSortOrder(report: XdFlatDistributionReport): XdIssueReportSortOrder = report.xSortOrder
}
