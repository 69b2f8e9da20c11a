/*
 * Registers the time report's export settings and supplies a data source that flattens logged work
 * into rows. The header holds the LoggedWorkItem property names plus groupName, and each row holds
 * one item's properties as text followed by its group name.
 */
package jetbrains.youtrack.reports.impl.time

import jetbrains.youtrack.api.reports.DataExportWriter
import jetbrains.youtrack.api.reports.ExportDataSource
import jetbrains.youtrack.reports.export.AbstractYoutrackReportRenderingSettings
import jetbrains.youtrack.reports.export.ReportExportDataSource
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.reportsService
import kotlin.reflect.full.memberProperties
import org.springframework.stereotype.Service

@Service
internal class TimeReportRenderingSettings
    : AbstractYoutrackReportRenderingSettings(
    "TimeReport",
    "TimeReport.Display_Name"
) {

    override fun getExportDataSource(report: XdReport<*>): ExportDataSource {
        return TimeReportDataSource(report as XdTimeReport)
    }

    companion object {
        /**
         * Header and rows iterate this same collection, so the columns line up.
         */
        private val fields = LoggedWorkItem::class.memberProperties
    }

    class TimeReportDataSource(report: XdTimeReport) : ReportExportDataSource<XdTimeReport>(report) {

        /**
         * Every logged work item paired with its group name; the non-null assertion throws if
         * tryGetData returns null.
         */
        private val rows =
            reportsService.tryGetData(report)!!
                .groups.flatMap { group -> group.loggedWork.map { Pair(it, group.name) } }
        private var counter = 0

        override fun writeHeader(context: DataExportWriter) {
            fields.forEach { context.writeString(it.name) }
            context.writeString("groupName")
        }

        override fun hasNextDataRow(context: DataExportWriter): Boolean {
            return counter < rows.size
        }

        override fun writeDataRow(context: DataExportWriter) {
            // Takes the item at position counter and then advances it, so hasNextDataRow turns
            // false after the last row.
            val row = rows.asSequence().drop(counter++).first()
            // Null property values and null group names are written as empty strings.
            fields.forEach { context.writeString(it.get(row.first)?.toString() ?: "") }
            context.writeString(row.second ?: "")
        }
    }
}
