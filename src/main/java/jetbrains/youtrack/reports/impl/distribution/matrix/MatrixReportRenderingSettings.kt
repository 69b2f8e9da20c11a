/*
 * Exports a matrix report as a table. The header row is an empty corner cell followed by every x
 * column's display name. Each data row is one y column's display name followed by its count for
 * every x column. The report data is loaded once, when the data source is constructed. The y
 * columns are then used up as a queue, so one data source instance yields its rows only once.
 */
package jetbrains.youtrack.reports.impl.distribution.matrix

import jetbrains.charisma.main.isNotEmpty
import jetbrains.youtrack.api.reports.DataExportWriter
import jetbrains.youtrack.api.reports.ExportDataSource
import jetbrains.youtrack.reports.reportsService
import jetbrains.youtrack.reports.export.AbstractYoutrackReportRenderingSettings
import jetbrains.youtrack.reports.export.ReportExportDataSource
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.distribution.ColumnJson
import org.springframework.stereotype.Service

@Service
class MatrixReportRenderingSettings : AbstractYoutrackReportRenderingSettings("issueDistribution", "MatrixReport.Display_Name") {

    override fun getExportDataSource(report: XdReport<*>): ExportDataSource = MatrixReportDataSource(report as XdMatrixReport)

    class MatrixReportDataSource(report: XdMatrixReport) : ReportExportDataSource<XdMatrixReport>(report) {
        // Throws if the service returns no data.
        private val data: MatrixReportDataJson = reportsService.tryGetData(report)!!
        private val xColumns: Iterable<ColumnJson> = data.xcolumns
        private var yColumns: Iterable<ColumnJson> = data.ycolumns

        override fun writeHeader(context: DataExportWriter) {
            context.writeEmptyValue()
            xColumns.forEach { context.writeString(it.displayName) }
        }

        override fun hasNextDataRow(context: DataExportWriter) = yColumns.isNotEmpty()

        override fun writeDataRow(context: DataExportWriter) {
            val yColumn = yColumns.first()
            // Replacing the iterable with its remainder advances the queue, and hasNextDataRow
            // becomes false after the last y column; calling writeDataRow on an empty queue makes
            // first() throw.
            yColumns = yColumns.drop(1)
            context.writeString(yColumn.displayName)
            xColumns.forEach { context.writeInteger(data.getCount(it, yColumn)) }
        }
    }
}
