/*
 * Rate report subtype registered under VerifyRateReport, producing RateReportDataJson like its
 * XdRateReport base.
 */
package jetbrains.youtrack.reports.impl.history.rate

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.reports.impl.XdReportEntityType

class XdVerifyRateReport(entity: Entity) : XdRateReport(entity) {
    companion object : XdReportEntityType<RateReportDataJson, XdVerifyRateReport>("VerifyRateReport")
}
