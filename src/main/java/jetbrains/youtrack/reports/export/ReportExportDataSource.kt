/*
 * Base for export data sources built from one report, whose name becomes the export file name.
 */
package jetbrains.youtrack.reports.export

import jetbrains.youtrack.api.reports.ExportDataSource
import jetbrains.youtrack.reports.impl.XdReport

abstract class ReportExportDataSource<T : XdReport<*>>(protected var report: T) : ExportDataSource {
    override val fileName: String? get() { return report.name }
}
