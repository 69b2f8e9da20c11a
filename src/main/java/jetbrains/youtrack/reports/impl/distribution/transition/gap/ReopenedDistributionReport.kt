/*
 * Ties the transition report resource to a stored XdReopenedDistributionReport entity and declares
 * its data as FlatDistributionReportData. All calculation behaviour comes from
 * AbstractTransitionReport.
 */
package jetbrains.youtrack.reports.impl.distribution.transition.gap

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.reports.impl.distribution.flat.gap.FlatDistributionReportData
import jetbrains.youtrack.reports.impl.distribution.transition.XdReopenedDistributionReport
import kotlinx.dnq.toXd

open class ReopenedDistributionReport : AbstractTransitionReport() {

    override val xdEntity get() = (entity as Entity).toXd<XdReopenedDistributionReport>()

    override val data: FlatDistributionReportData?
        get() = super.data
}
