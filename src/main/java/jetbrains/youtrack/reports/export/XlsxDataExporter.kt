/*
 * Streams an export data source into an .xlsx spreadsheet, written to a plain stream, to a servlet
 * response, or through a deferred response action. The response action, when run, opens a
 * transaction on the transient store and sets no-cache, UTF-8, MIME and attachment headers before
 * handing the response stream to the core export, which drives an XlsxWriter.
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
class XlsxDataExporter : DataExporter, HttpDataExportTrait {

    companion object {
        const val MIME = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
    }

    override val id get() = "xlsx"

    override val localizedName get() = "Export to MS Excel"

    override val mimeType get() = MIME

    // Closes both the writer and the given stream when done
    override fun export(source: ExportDataSource, outputStream: OutputStream) =
            outputStream.use {
                // The header goes into the writer's initial row, and nextRow runs before each data
                // row, so data starts at the second row and no trailing empty row is left.
                XlsxWriter(outputStream, source.fileName).use { xlsWriter ->
                    source.writeHeader(xlsWriter)
                    while (source.hasNextDataRow(xlsWriter)) {
                        xlsWriter.nextRow()
                        source.writeDataRow(xlsWriter)
                    }
                }
            }

    override fun export(source: ExportDataSource, response: HttpServletResponse) {
        export(source,
                response.noCache().withUtf8().withMime(mimeType).withAttachment(source.fileName + ".xlsx").outputStream)
    }

    override fun export(source: ExportDataSource): ResponseAction = object : ResponseAction {
        override fun doAction(response: HttpServletResponse) {
            DnqUtils.getTransientStore().transactional {
                export(source, response)
            }
        }
    }
}
