/*
 * Abstract base for rate report entities, a history report producing RateReportDataJson; its
 * companion registers the name RateReport.
 */
package jetbrains.youtrack.reports.impl.history.rate

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.reports.impl.XdReportEntityType
import jetbrains.youtrack.reports.impl.history.XdAbstractHistoryReport

abstract class XdRateReport(entity: Entity) : XdAbstractHistoryReport<RateReportDataJson>(entity) {
    companion object : XdReportEntityType<RateReportDataJson, XdRateReport>("RateReport")
}
