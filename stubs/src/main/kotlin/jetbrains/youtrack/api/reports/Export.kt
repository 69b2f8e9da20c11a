// Stand-in for the host's tabular export API (jetbrains.youtrack.api.reports): data sources, writers, exporters and
// the exporter factory bean.
package jetbrains.youtrack.api.reports

import jetbrains.springframework.configuration.runtime.ServiceLocator
import webr.framework.runtime.response.ResponseAction
import java.io.OutputStream
import javax.servlet.http.HttpServletResponse

/** Writes the cells of a table row by row. */
interface DataExportWriter {
    fun writeEmptyValue()
    fun writeString(data: String?)
    fun writeInteger(data: Int?)
    fun writeFloat(data: Float?)
    fun writeDate(time: Long?)
}

/** A table to export: a header row, then data rows while there are any. */
interface ExportDataSource {
    val fileName: String?
    fun writeHeader(context: DataExportWriter)
    fun hasNextDataRow(context: DataExportWriter): Boolean
    fun writeDataRow(context: DataExportWriter)
}

interface DataExporter {
    val id: String
    val localizedName: String
    val mimeType: String
    fun export(source: ExportDataSource, outputStream: OutputStream)
    fun export(source: ExportDataSource, response: HttpServletResponse)
    fun export(source: ExportDataSource): ResponseAction
}

interface DataExporterFactory {
    val all: List<DataExporter>
    fun forMime(mimeType: String): DataExporter?
}

val dataExporterFactory: DataExporterFactory get() = ServiceLocator.getBean("dataExporterFactory") as DataExporterFactory
