package jetbrains.youtrack.reports.impl.history.rate

import jetbrains.youtrack.reports.ReportCalculationMonitor
import jetbrains.youtrack.reports.ReportDataCalculator
import jetbrains.youtrack.reports.impl.PeriodWithoutFuture
import jetbrains.youtrack.reports.impl.XdReportEntityType
import org.springframework.stereotype.Service

@Service("rateReportDataCalculator")
class RateReportDataCalculator : ReportDataCalculator<RateReportDataJson, XdRateReport> {

    /**
     * Only these types reach calculate.
     */
    override val suitableReportTypes: List<XdReportEntityType<*, *>> =
            listOf(
                    XdFixRateReport,
                    XdResolveRateReport,
                    XdVerifyRateReport)

    /**
     * Picks the rate builder matching the report's entity type and returns the data it builds.
     */
    override fun calculate(report: XdRateReport, monitor: ReportCalculationMonitor): RateReportDataJson {
        // A single instant is captured so the period and the builder share the same notion of now.
        val now = System.currentTimeMillis()
        val period = PeriodWithoutFuture(report.range, now)

        val reportType = report.entity.type
        // Dispatch is on the stored entity type. A type outside the three listed ones throws
        // RuntimeException instead of returning empty data.
        val builder = when (reportType) {
            XdFixRateReport.entityType -> FixRateDataBuilder(report, period, now)
            XdResolveRateReport.entityType -> ResolveRateDataBuilder(report, period, now)
            XdVerifyRateReport.entityType -> VerifyRateDataBuilder(report, period, now)
            else -> throw RuntimeException("Unknown rate report type: " + report.entity.type)
        }
        return builder.build(monitor)
    }
}
