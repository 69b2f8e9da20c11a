/*
 * Rate report whose entity is read as an XdResolveRateReport; its data comes unchanged from the
 * base class lookup.
 */
package jetbrains.youtrack.reports.impl.history.rate.gap

import jetbrains.youtrack.reports.impl.history.rate.XdResolveRateReport
import kotlinx.dnq.toXd

class ResolveRateReport : AbstractRateReport() {
    override val xdEntity: XdResolveRateReport
        get() = entity.toXd()

    override val data: RateReportData?
        get() = super.data
}
