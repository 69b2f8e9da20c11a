/*
 * Exports a flat distribution report as a two-column table. The header holds the axis field name
 * and "Count", then each column gives one row with its display name and issue count. The data
 * source reads the columns through reportsService once, when it is built. The writer calls
 * writeHeader first, then alternates hasNextDataRow and writeDataRow, which share one row counter.
 */
package jetbrains.youtrack.reports.impl.distribution.flat

import jetbrains.youtrack.api.reports.DataExportWriter
import jetbrains.youtrack.api.reports.ExportDataSource
import jetbrains.youtrack.reports.export.AbstractYoutrackReportRenderingSettings
import jetbrains.youtrack.reports.export.ReportExportDataSource
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.distribution.ColumnJson
import jetbrains.youtrack.reports.reportsService

abstract class AbstractFlatDistributionReportRenderingSettings(type: String, typeDisplayNameLocalizationId: String) :
        AbstractYoutrackReportRenderingSettings(type, typeDisplayNameLocalizationId) {
    /**
     * The cast throws ClassCastException for a report that is not an XdFlatDistributionReport.
     */
    override fun getExportDataSource(report: XdReport<*>): ExportDataSource = FlatDistributionReportDataSource(report as XdFlatDistributionReport)

    class FlatDistributionReportDataSource(report: XdFlatDistributionReport) : ReportExportDataSource<XdFlatDistributionReport>(report) {
        // Column data is fetched once, when the source is built. It throws if the report has no
        // data.
        private val data: Iterable<ColumnJson> = reportsService.tryGetData(report)!!.columns
        // Index of the next row to write; only writeDataRow advances it.
        private var counter = 0
        override fun writeHeader(context: DataExportWriter) {
            // A missing axis throws, while an axis without a field falls back to
            // "Undefined_field".
            context.writeString(report.xReportAxis!!.field?.presentation
                    ?: "Undefined_field")
            context.writeString("Count")
        }

        override fun hasNextDataRow(context: DataExportWriter): Boolean {
            // Rows run out once the counter reaches the number of columns, so an empty column list
            // writes the header only.
            return counter < data.count()
        }

        override fun writeDataRow(context: DataExportWriter) {
            // The post-increment skips the rows already written: with counter 0 the first column
            // is written and counter becomes 1.
            val column = data.drop(counter++).first()
            context.writeString(column.displayName)
            context.writeInteger(column.size)
        }
    }
}
