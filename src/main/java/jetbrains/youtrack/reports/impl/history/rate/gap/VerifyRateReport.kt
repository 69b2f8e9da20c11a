/*
 * Rate report whose entity is read as an XdVerifyRateReport; its data comes unchanged from the
 * base class lookup.
 */
package jetbrains.youtrack.reports.impl.history.rate.gap

import jetbrains.youtrack.reports.impl.history.rate.XdVerifyRateReport
import kotlinx.dnq.toXd

class VerifyRateReport : AbstractRateReport() {
    override val xdEntity: XdVerifyRateReport
        get() = entity.toXd()

    override val data: RateReportData?
        get() = super.data
}
