/*
 * Gives calculators the report being calculated and a writable progress value.
 */
package jetbrains.youtrack.reports

import jetbrains.youtrack.reports.impl.XdReport

interface ReportCalculationMonitor {
    val report: XdReport<*>
    var progress: Int
}
