/*
 * Simple monitor whose progress starts at zero; data-class equality uses only report, since
 * progress is declared outside the constructor.
 */
package jetbrains.youtrack.reports

import jetbrains.youtrack.reports.impl.XdReport

data class ReportCalculationMonitorImpl(override val report: XdReport<*>) : ReportCalculationMonitor {
    override var progress: Int = 0
}
