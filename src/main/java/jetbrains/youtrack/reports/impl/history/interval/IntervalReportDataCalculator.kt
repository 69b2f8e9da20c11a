/*
 * Computes interval report data for average-age and resolution-time reports. It reads the current
 * time once and passes it both to the period built from the report's range and to the lifetime
 * data builder. The builder then produces the series using the report's window size and the
 * calculation monitor.
 */
package jetbrains.youtrack.reports.impl.history.interval

import jetbrains.youtrack.reports.ReportCalculationMonitor
import jetbrains.youtrack.reports.ReportDataCalculator
import jetbrains.youtrack.reports.impl.PeriodWithoutFuture
import jetbrains.youtrack.reports.impl.XdReportEntityType
import org.springframework.stereotype.Service

@Service
class IntervalReportDataCalculator : ReportDataCalculator<IntervalReportDataJson, XdAbstractIntervalReport> {
    override val suitableReportTypes: List<XdReportEntityType<IntervalReportDataJson, *>> =
            listOf(XdAverageAgeReport, XdResolutionTimeReport)

    override fun calculate(report: XdAbstractIntervalReport, monitor: ReportCalculationMonitor): IntervalReportDataJson {
        // A single reading keeps the period and the builder on the same instant.
        val now = System.currentTimeMillis()
        val period = PeriodWithoutFuture(report.range, now)
        return LifetimeDataBuilder(report, period, now).build(report.windowSize, monitor)
    }

}
