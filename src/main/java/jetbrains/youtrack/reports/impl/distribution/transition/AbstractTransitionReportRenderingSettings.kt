/*
 * Base settings shared by transition reports: they supply an export source that writes a
 * two-column table, a name header and Count, then one row per stored column. The source reads the
 * columns once and walks them with a counter, so each writeDataRow call must be preceded by
 * hasNextDataRow.
 */
package jetbrains.youtrack.reports.impl.distribution.transition

import jetbrains.charisma.keyword.categorizedFieldService
import jetbrains.youtrack.api.reports.DataExportWriter
import jetbrains.youtrack.api.reports.ExportDataSource
import jetbrains.youtrack.reports.export.AbstractYoutrackReportRenderingSettings
import jetbrains.youtrack.reports.export.ReportExportDataSource
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.distribution.ColumnJson
import jetbrains.youtrack.reports.reportsService

abstract class AbstractTransitionReportRenderingSettings(type: String, typeDisplayNameLocalizationId: String) : AbstractYoutrackReportRenderingSettings(type, typeDisplayNameLocalizationId) {

    /**
     * The cast throws ClassCastException for any report that is not an XdAbstractTransitionReport.
     */
    override fun getExportDataSource(report: XdReport<*>): ExportDataSource =
            TransitionReportDataSource(report as XdAbstractTransitionReport)

    class TransitionReportDataSource(report: XdAbstractTransitionReport) :
            ReportExportDataSource<XdAbstractTransitionReport>(report) {

        // Read once when the data source is built. It throws if tryGetData returns null.
        private val data: Iterable<ColumnJson> = reportsService.tryGetData(report)!!.columns
        // Index of the next row to write; it only ever increases.
        private var counter = 0

        override fun writeHeader(context: DataExportWriter) {
            val field = categorizedFieldService.findCategorizedField(report.customFieldPrototype.entity)
            // Uses the literal Name when no categorized field matches the report's prototype
            // entity.
            context.writeString(if (field != null) field.presentation else "Name")
            context.writeString("Count")
        }

        override fun hasNextDataRow(context: DataExportWriter) =
                counter < data.count()

        override fun writeDataRow(context: DataExportWriter) {
            // Skips the rows already written and takes the next one, then advances counter;
            // first() throws once counter reaches the column count.
            val column = data.drop(counter++).first()
            context.writeString(column.displayName)
            context.writeInteger(column.size)
        }
    }
}
