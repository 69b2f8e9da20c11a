/*
 * Exposes a stored XdIssuesPerAssigneeReport as a REST report. Presentation is read and written
 * through the delegate that FlatDistributionReport uses. Data wraps the columns the reports
 * service holds for the entity, and updateFrom copies presentation after the base report's fields.
 */
package jetbrains.youtrack.reports.impl.distribution.flat.gap

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.delegate
import jetbrains.youtrack.reports.impl.distribution.flat.FlatDistributionReportPresentation
import jetbrains.youtrack.reports.impl.distribution.flat.XdIssuesPerAssigneeReport
import jetbrains.youtrack.reports.impl.gap.Report
import jetbrains.youtrack.reports.reportsService
import kotlinx.dnq.toXd

open class IssuePerAssigneeReport : Report<FlatDistributionReportData>() {
    override val xdEntity: XdIssuesPerAssigneeReport
        get() = entity.toXd<XdIssuesPerAssigneeReport>()

    var presentation: FlatDistributionReportPresentation by delegate { FlatDistributionReport.Companion.PresentationDelegate }

    override val data: FlatDistributionReportData? get() {
        // Gives null when tryGetData gives none; otherwise each Column is built with this report.
        return reportsService.tryGetData(xdEntity)?.let { FlatDistributionReportData(it, this) }
    }

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)

        apply(that, IssuePerAssigneeReport::presentation)
    }
}
