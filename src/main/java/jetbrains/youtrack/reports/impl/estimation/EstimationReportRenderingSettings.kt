/*
 * Exports estimation reports as rows of issue id, summary, raw estimation and rendered estimation,
 * plus the group name when the report has a filter field. The inner data source reads the report's
 * stored data once when it is built and flattens its groups into item-group pairs. Rows are then
 * written one per pair, with a shared index advancing after each write. Header and rows both use
 * hasGrouping, so their column counts stay equal.
 */
package jetbrains.youtrack.reports.impl.estimation

import jetbrains.youtrack.api.reports.DataExportWriter
import jetbrains.youtrack.gaprest.db.session
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.reports.export.AbstractYoutrackReportRenderingSettings
import jetbrains.youtrack.reports.export.ReportExportDataSource
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.reportsService
import jetbrains.youtrack.timetracking.workTimeSettings
import kotlinx.dnq.toXd
import org.springframework.stereotype.Service

@Service
class EstimationReportRenderingSettings : AbstractYoutrackReportRenderingSettings(XdEstimationReport.entityType,
    "EstimationReportRenderingSettings.display_name") {

    override fun getExportDataSource(report: XdReport<*>)
            = EstimationReportDataSource(report as XdEstimationReport)

    inner class EstimationReportDataSource(report: XdEstimationReport) : ReportExportDataSource<XdEstimationReport>(report) {

        // Decides whether the group name column appears, in both the header and every row.
        private val hasGrouping = report.filterField != null

        private val valueType: String

        private val data: List<Pair<EstimationReportJsonItem, EstimationReportJsonGroup>>

        // Cursor into data; writeDataRow must only be called while hasNextDataRow is true.
        private var index: Int = 0

        init {
            // With no stored data, valueType is empty and data is empty, so only the header is
            // written.
            val jsonData = reportsService.tryGetData(report)
            valueType = jsonData?.valueType ?: ""
            // Groups A with items i1 and i2 and B with i3 flatten to (i1,A), (i2,A), (i3,B),
            // giving three rows.
            data = jsonData?.groups
                    ?.flatMap { group -> group.items.map { (it to group) } }
                    ?: listOf()
        }

        override fun writeHeader(context: DataExportWriter) {
            context.writeString("Issue Id")
            context.writeString("Summary")
            context.writeString("Estimation")
            context.writeString("Estimation presentation")
            if (hasGrouping) {
                context.writeString("Group Name")
            }
        }

        override fun hasNextDataRow(context: DataExportWriter) = index < data.size

        override fun writeDataRow(context: DataExportWriter) {
            val session = transientEntityStore.session
            val item = data[index].first
            // Resolves the issue from its stored entity id string through the current session.
            val issue = session.getEntity(session.toEntityId(item.issueEntityId)).toXd<XdIssue>()

            context.writeString(issue.idReadable)
            context.writeString(issue.summary ?: "")
            context.writeString(item.estimation)
            context.writeString(render(valueType, item.estimation))
            if (hasGrouping) {
                context.writeString(data[index].second.name)
            }

            // Advancing here is what lets hasNextDataRow stop once index equals data.size.
            index++
        }
    }

    // Period estimations are formatted with the work time settings; other value types are written as is.
    private fun render(valueType: String, estimation: String): String =
            if (valueType == "Period") {
                // A Period estimation must parse as an Int, or toInt throws.
                workTimeSettings.format(estimation.toInt())
            } else {
                estimation
            }
}
