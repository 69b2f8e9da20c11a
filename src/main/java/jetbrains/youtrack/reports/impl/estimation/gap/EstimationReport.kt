/*
 * REST-facing view of XdEstimationReport that exposes the estimation field as a directed link and
 * the grouping as a nullable filter field stored in the groupByPresentation, groupBy and
 * board-link properties. updateFrom copies both from an incoming entity after the base report
 * fields. data wraps whatever the reports service returns, or is null when it has nothing.
 */
package jetbrains.youtrack.reports.impl.estimation.gap

import jetbrains.charisma.keyword.FilterField
import jetbrains.charisma.keyword.NullableFilterFieldLink
import jetbrains.charisma.persistence.customfields.CustomField
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.util.applyLink
import jetbrains.youtrack.reports.impl.estimation.XdEstimationReport
import jetbrains.youtrack.reports.impl.gap.Report
import jetbrains.youtrack.reports.reportsService
import kotlinx.dnq.toXd

open class EstimationReport : Report<EstimationReportData>() {
    override val xdEntity: XdEstimationReport get() = entity.toXd()

    var estimationField: CustomField? by directed(this, CustomField::class)
    var grouping: FilterField? by nullableDelegate {
        NullableFilterFieldLink("groupByPresentation", "groupBy", XdEstimationReport.GROUP_BY_BOARD_LINK)
    }

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        that as EstimationReport
        applyLink(this, that, EstimationReport::estimationField)
        // A request that omits grouping leaves the stored grouping unchanged, while an explicit
        // null clears it.
        if (that.provides(EstimationReport::grouping)) {
            this.grouping = that.grouping?.find()
        }
    }

    override val data: EstimationReportData? get() {
        return reportsService.tryGetData(xdEntity)?.let { EstimationReportData(it) }
    }
}
