/*
 * Streams an export data source to the client as a CSV download. The response-based export sets
 * no-cache, UTF-8, CSV type and attachment headers, then passes the response stream to the
 * stream-based export. That export writes the header and then one line per data row. The
 * action-returning export runs all of this inside a transient store transaction.
 */
package jetbrains.youtrack.reports.export

import java.io.OutputStream
import javax.servlet.http.HttpServletResponse
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.reports.DataExporter
import jetbrains.youtrack.api.reports.ExportDataSource
import org.springframework.stereotype.Service
import webr.framework.runtime.response.ResponseAction

@Service
class CsvDataExporter : DataExporter, HttpDataExportTrait {
    companion object {
        const val MIME = "text/csv"

    }

    override val id get() = "csv"

    override val localizedName get() = "Export to CSV"

    override val mimeType get() = MIME

    /**
     * use closes the stream when writing ends, even if writing throws.
     */
    override fun export(source: ExportDataSource, outputStream: OutputStream) = outputStream.use { o ->
        CsvWriter(o).use { csvWriter ->
            source.writeHeader(csvWriter)
            while (source.hasNextDataRow(csvWriter)) {
                // nextRow runs before each data row. This ends the header line first, and no line
                // break follows the last row.
                csvWriter.nextRow()
                source.writeDataRow(csvWriter)
            }
        }
    }

    override fun export(source: ExportDataSource, response: HttpServletResponse) {
        val outputStream = response
            .noCache()
            .withUtf8()
            .withMime(mimeType)
            .withAttachment("${source.fileName}.csv")
            .outputStream

        export(source, outputStream)
    }

    override fun export(source: ExportDataSource): ResponseAction {
        return ResponseAction { response -> DnqUtils.getTransientStore().transactional { export(source, response) } }
    }
}
