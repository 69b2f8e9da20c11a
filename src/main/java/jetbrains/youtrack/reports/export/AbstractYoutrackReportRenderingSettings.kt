/*
 * Holds a report type's shortened type key and its localized display name, and builds the URL of
 * the page that creates a report of that type. Subclasses supply how a saved report is turned into
 * an export data source.
 */
package jetbrains.youtrack.reports.export

import jetbrains.charisma.plugins.YoutrackReportRenderingSettings
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.reports.ExportDataSource
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.distribution.matrix.MatrixReportRenderingSettings
import webr.framework.url.UrlUtil

abstract class AbstractYoutrackReportRenderingSettings(type: String, private val typeDisplayNameLocalizationId: String) : YoutrackReportRenderingSettings {
    val type: String = XdReport.toShortType(type)

    abstract fun getExportDataSource(report: XdReport<*>): ExportDataSource

    val typeDisplayName: String
        get() = localizer.localizedMsg(typeDisplayNameLocalizationId)

    fun getMenuItemUrl(queryString: String?): String {
        var qS = if (queryString.isNullOrEmpty()) "" else "?" + queryString
        // For matrix settings, a query of "a=1" gives "?a=1&presentation=MATRIX", and a null or
        // empty query gives "?presentation=MATRIX". Other settings keep only the query.
        if (this is MatrixReportRenderingSettings) qS = (if (qS.isEmpty()) "?" else qS + '&') + "presentation=MATRIX"
        return UrlUtil.getRootURI() + "reports/" + type + "/create" + qS
    }
}
