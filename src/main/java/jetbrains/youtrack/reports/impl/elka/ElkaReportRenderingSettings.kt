/*
 * Exports custom distribution data as a flat table with one row per group and series. The data
 * source reads already calculated data and then consumes it row by row.
 */
package jetbrains.youtrack.reports.impl.elka

import jetbrains.charisma.main.isNotEmpty
import jetbrains.youtrack.api.reports.DataExportWriter
import jetbrains.youtrack.api.reports.ExportDataSource
import jetbrains.youtrack.reports.reportsService
import jetbrains.youtrack.reports.export.AbstractYoutrackReportRenderingSettings
import jetbrains.youtrack.reports.export.ReportExportDataSource
import jetbrains.youtrack.reports.impl.XdReport
import org.springframework.stereotype.Service

@Service
class ElkaReportRenderingSettings : AbstractYoutrackReportRenderingSettings("customDistribution", "CustomDistributionReport.Display_Name") {
    override fun getExportDataSource(report: XdReport<*>): ExportDataSource {
        return ElkaReportDataSource(report as XdElkaReport)
    }

    /**
     * The !! throws if tryGetData returns null. Rows run group by group in series order. For
     * example, series [A, B] and groups [G1, G2] give the rows G1/A, G1/B, G2/A, G2/B.
     */
    inner class ElkaReportDataSource(report: XdElkaReport) : ReportExportDataSource<XdElkaReport>(report) {
        val data = reportsService.tryGetData(report)!!

        private val serieses = data.serieses
        private var groups = data.groups
        private var valueCounter = 0

        override fun writeHeader(context: DataExportWriter) {
            context.writeString("Group")
            context.writeString("Series")
            context.writeString("Count")
        }

        override fun hasNextDataRow(context: DataExportWriter) = groups.isNotEmpty()

        override fun writeDataRow(context: DataExportWriter) {
            // valueCounter indexes both the series names and the current group's values, so the
            // same index stays aligned across the two lists.
            val group = groups.first()

            context.writeString(group.presentation)
            context.writeString(serieses[valueCounter])
            context.writeInteger(group.values[valueCounter])
            valueCounter++
            if (valueCounter == group.values.size) {
                groups = groups.drop(1)
                valueCounter = 0
            }
        }
    }
}
