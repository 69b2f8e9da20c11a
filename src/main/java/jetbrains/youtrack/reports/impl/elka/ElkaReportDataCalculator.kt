/*
 * Calculates custom distribution report data. The report's projects become groups in their stored
 * order. Each group computes its per-series counts over the report range, the default group and
 * the query. The result pairs the series names with the list of group results.
 */
package jetbrains.youtrack.reports.impl.elka

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.reports.ReportCalculationException
import jetbrains.youtrack.reports.ReportCalculationMonitor
import jetbrains.youtrack.reports.ReportDataCalculator
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.toXd
import org.springframework.stereotype.Service

@Service("elkaReportDataCalculator")
class ElkaReportDataCalculator : ReportDataCalculator<ElkaReportDataJson, XdElkaReport> {
    override val suitableReportTypes = listOf(XdElkaReport)

    override fun calculate(report: XdElkaReport, monitor: ReportCalculationMonitor): ElkaReportDataJson {
        // The range is resolved against the current time. It stays null when the report has no
        // range and is passed on as null.
        val range = report.range?.getRange(System.currentTimeMillis())

        // A report with no series would produce groups without values, so calculation stops with a
        // localized error.
        if (report.serieses.isEmpty) {
            throw ReportCalculationException(localizer.localizedMsg("CustomDistributionReport.No_serieses_settings_in_report_parameters"))
        }

        val groupsData = report.getOrderedGroups().map {
            it.getGroupData(range, report.serieses, report.defaultGroup, report.query)
        }

        return ElkaReportDataJson(
                report.serieses.asSequence().map { it.name }.toList(),
                groupsData.toList()
        )
    }

    /**
     * Each project in safeOrderedProjects is matched with its projectGroups setting by project. A
     * project that has no setting uses its own name as the label and null queries. The logged-in
     * user is passed to every group.
     */
    private fun XdElkaReport.getOrderedGroups(): List<Group> {
        val orderedProjects = this.safeOrderedProjects
        val projectToSetting = this.projectGroups.asSequence().associateBy { it.project }
        return orderedProjects.map { project ->
            projectToSetting[project].let { projectSettings ->
                Group(
                        project,
                        projectSettings?.presentation ?: project.name,
                        projectSettings?.queries,
                        loggedInUser.toXd<XdUser>()
                )
            }
        }
    }
}
