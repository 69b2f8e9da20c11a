/*
 * Contract for deciding whether a report counts as agile and for converting a report's calculated
 * data into a ReportDataBean, which may come back null.
 */
package jetbrains.youtrack.reports

import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.oldRest.ReportDataBean

interface AgileReportsAware {
    fun isAgileReport(report: XdReport<*>): Boolean
    fun toJAXB(report: XdReport<*>, data: Any): ReportDataBean?
}
