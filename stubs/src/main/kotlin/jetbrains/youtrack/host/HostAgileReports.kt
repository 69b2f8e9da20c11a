// Stand-in for the agile module's part of the old REST reports: the stand-in host has no agile reports.
package jetbrains.youtrack.host

import jetbrains.youtrack.reports.AgileReportsAware
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.oldRest.ReportDataBean
import org.springframework.stereotype.Component

@Component
class HostAgileReports : AgileReportsAware {
    override fun isAgileReport(report: XdReport<*>) = false

    override fun toJAXB(report: XdReport<*>, data: Any): ReportDataBean? = null
}
