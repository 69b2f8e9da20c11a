/*
 * Builds the parameter object that the old REST layer returns for a report. The report's runtime
 * type picks a ReportParameters subtype and fills its one type-specific field. The fields shared
 * by every report (projects, query and the two derived query values) are then set on whichever
 * object was chosen. The service keeps no state between calls.
 */
package jetbrains.youtrack.reports.oldRest

import jetbrains.charisma.smartui.watchFolder.SpecialFolders
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.distribution.flat.FlatDistributionReportPresentation
import jetbrains.youtrack.reports.impl.distribution.flat.XdFlatDistributionReport
import jetbrains.youtrack.reports.impl.distribution.matrix.XdMatrixReport
import jetbrains.youtrack.reports.impl.distribution.matrix.gap.IssueReportPresentation
import jetbrains.youtrack.reports.impl.elka.XdElkaReport
import jetbrains.youtrack.reports.impl.history.interval.XdAbstractIntervalReport
import jetbrains.youtrack.reports.impl.time.XdTimeReport

import kotlinx.dnq.query.asSequence

import org.springframework.stereotype.Service

@Service
class ReportParametersRender {
    fun parametersOf(report: XdReport<*>): ReportParameters {
        // Type checks run top to bottom and the first match wins; a report matching none of them
        // gets a plain ReportParameters carrying only the shared fields.
        val parameters =
            if (report is XdMatrixReport) {
                // The stored presentation is an id, so byId resolves it and only its name is sent;
                // the flat branch below does the same with its own presentation type.
                MatrixReportParameters(IssueReportPresentation.byId(report.presentation).name)
            } else if (report is XdElkaReport) {
                CustomDistributionParameters(report.serieses.asSequence().map { it.name }.toList())
            } else if (report is XdAbstractIntervalReport) {
                IntervalReportParameters(report.windowSize)
            } else if (report is XdFlatDistributionReport) {
                FlatReportParameters(FlatDistributionReportPresentation.byId(report.presentation).name)
            } else if (report is XdTimeReport) {
                TimeReportParameters(report.availablePerUser)
            } else ReportParameters()
        // Project short names are listed in query order; a report with no projects yields an empty
        // list.
        parameters.projects = report.projects.asSequence().map { it.shortName }.toList();
        parameters.query = report.query;
        // issuesQuery and queryUrl come from the same project set and query, so both stay
        // consistent with the projects and query fields set above.
        parameters.issuesQuery = SpecialFolders.getFullQuery(report.projects.entityIterable, report.query);
        parameters.queryUrl = SpecialFolders.getUrl(report.projects.entityIterable, report.query);
        return parameters
    }
}
