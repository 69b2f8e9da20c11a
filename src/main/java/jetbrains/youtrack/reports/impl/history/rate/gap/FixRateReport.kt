/*
 * Rate report whose entity is read as an XdFixRateReport; its data comes unchanged from the base
 * class lookup.
 */
package jetbrains.youtrack.reports.impl.history.rate.gap

import jetbrains.youtrack.reports.impl.history.rate.XdFixRateReport
import kotlinx.dnq.toXd

class FixRateReport : AbstractRateReport() {
    override val xdEntity: XdFixRateReport
        get() = entity.toXd()

    override val data: RateReportData?
        get() = super.data
}
