/*
 * Base for the rate history reports. It exposes the stored entity as an XdRateReport and builds
 * RateReportData from the JSON that reportsService returns for that entity, so subclasses only
 * narrow the entity type.
 */
package jetbrains.youtrack.reports.impl.history.rate.gap

import jetbrains.youtrack.reports.reportsService
import jetbrains.youtrack.reports.impl.history.gap.AbstractHistoryReport
import jetbrains.youtrack.reports.impl.history.rate.XdRateReport
import kotlinx.dnq.toXd

abstract class AbstractRateReport : AbstractHistoryReport<RateReportData>() {

    override val xdEntity: XdRateReport
        get() = entity.toXd()

    override val data: RateReportData?
        get() {
            // A null stored-data result gives null report data.
            val dataJson = reportsService.tryGetData(xdEntity)
            return dataJson?.let{ RateReportData(dataJson) }
        }
}
