/*
 * Exports rate report data as rows. getExportDataSource casts the report to XdRateReport and wraps
 * it in a data source that fetches the report's RateReportDataJson once, on construction. The
 * header is a timestamp column plus both series labels. Each data row writes one timestamp with
 * its two counts and advances a row counter that the source keeps between calls.
 */
package jetbrains.youtrack.reports.impl.history.rate

import jetbrains.youtrack.api.reports.DataExportWriter
import jetbrains.youtrack.api.reports.ExportDataSource
import jetbrains.youtrack.reports.reportsService
import jetbrains.youtrack.reports.export.AbstractYoutrackReportRenderingSettings
import jetbrains.youtrack.reports.export.ReportExportDataSource
import jetbrains.youtrack.reports.impl.XdReport

abstract class RateReportRenderingSettings(type: String, typeDisplayNameLocalizationId: String) : AbstractYoutrackReportRenderingSettings(type, typeDisplayNameLocalizationId) {

    override fun getExportDataSource(report: XdReport<*>): ExportDataSource {
        return TransitionReportDataSource(report as XdRateReport)
    }

    class TransitionReportDataSource(report: XdRateReport) : ReportExportDataSource<XdRateReport>(report) {
        private val data: RateReportDataJson = reportsService.tryGetData(report) as RateReportDataJson
        private var rowCounter = 0

        override fun writeHeader(context: DataExportWriter) {
            context.writeString("Timestamp")
            context.writeString(data.positiveSeriesId)
            context.writeString(data.negativeSeriesId)
        }

        override fun hasNextDataRow(context: DataExportWriter): Boolean {
            // Row count follows timestamps alone; both series are read at the same index, so each
            // must be at least as long as timestamps.
            return rowCounter < data.timestamps.size
        }

        override fun writeDataRow(context: DataExportWriter) {
            context.writeDate(data.timestamps[rowCounter])
            context.writeInteger(data.positiveSeries[rowCounter])
            context.writeInteger(data.negativeSeries[rowCounter])
            // Advancing here is what lets hasNextDataRow end the export once every timestamp has
            // been written.
            rowCounter++
        }
    }
}
