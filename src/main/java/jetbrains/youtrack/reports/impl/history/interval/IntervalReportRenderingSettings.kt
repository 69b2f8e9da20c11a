/*
 * Base rendering settings for interval reports, which hands the type and display-name key to the
 * shared parent. Any request for an export data source throws UnsupportedOperationException, so
 * interval reports provide none.
 */
package jetbrains.youtrack.reports.impl.history.interval

import jetbrains.youtrack.api.reports.ExportDataSource
import jetbrains.youtrack.reports.export.AbstractYoutrackReportRenderingSettings
import jetbrains.youtrack.reports.impl.XdReport

abstract class IntervalReportRenderingSettings(
        type: String,
        typeDisplayNameLocalizationId: String
) : AbstractYoutrackReportRenderingSettings(type, typeDisplayNameLocalizationId) {
    override fun getExportDataSource(report: XdReport<*>): ExportDataSource {
        throw UnsupportedOperationException()
    }
}
