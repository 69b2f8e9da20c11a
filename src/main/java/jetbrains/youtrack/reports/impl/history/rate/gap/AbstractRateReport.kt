package jetbrains.youtrack.reports.impl.history.rate.gap

import jetbrains.youtrack.reports.reportsService
import jetbrains.youtrack.reports.impl.history.gap.AbstractHistoryReport
import jetbrains.youtrack.reports.impl.history.rate.RateReportDataJson
import jetbrains.youtrack.reports.impl.history.rate.XdRateReport
import kotlinx.dnq.toXd

abstract class AbstractRateReport : AbstractHistoryReport<RateReportData>() {

    override val xdEntity: XdRateReport
        get() = entity.toXd()

    override val data: RateReportData?
        get() {
            // A null stored-data result gives null report data; any stored data for a rate report
            // is cast to RateReportDataJson.
            val dataJson = reportsService.tryGetData(xdEntity) as RateReportDataJson?
            return dataJson?.let{ RateReportData(dataJson) }
        }
}
