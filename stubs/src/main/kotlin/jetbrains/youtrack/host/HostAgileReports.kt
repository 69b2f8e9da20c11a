// Stand-in for the agile module's part of the reports: the stand-in host has no agile reports, so the agile module
// marks none of the old REST reports as its own and maps no report types of its own to REST classes.
package jetbrains.youtrack.host

import jetbrains.youtrack.reports.AgileReportsAware
import jetbrains.youtrack.reports.ReportMappingContainer
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.oldRest.ReportDataBean
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class HostAgileReports : AgileReportsAware {
    override fun isAgileReport(report: XdReport<*>) = false

    override fun toJAXB(report: XdReport<*>, data: Any): ReportDataBean? = null

    @Bean
    open fun agileReportMappingContainer() = ReportMappingContainer()
}
