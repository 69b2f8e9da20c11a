/*
 * Registers Gantt report rendering under the "GanttReport" id and its display-name key. Export is
 * not supported: asking for an export data source always throws UnsupportedOperationException.
 */
package jetbrains.youtrack.reports.impl.gantt

import jetbrains.youtrack.api.reports.ExportDataSource
import jetbrains.youtrack.reports.export.AbstractYoutrackReportRenderingSettings
import jetbrains.youtrack.reports.impl.XdReport

import org.springframework.stereotype.Service

@Service
class GanttRenderingSettings : AbstractYoutrackReportRenderingSettings("GanttReport", "GanttReport.Display_Name") {
    override fun getExportDataSource(report: XdReport<*>): ExportDataSource {
        throw UnsupportedOperationException()
    }
}
