/*
 * Builds an xlsx workbook one cell at a time and writes it to the given stream on close. Each
 * write call appends a cell at the next column of the current row, and nextRow starts a new row at
 * column zero, so the caller's call order fixes the layout. The date pattern and time zone are
 * read from the current user's profile when the writer is built.
 */
package jetbrains.youtrack.reports.export

import java.io.Closeable
import java.io.OutputStream
import jetbrains.charisma.date.dateFormatter
import jetbrains.charisma.persistent.currentUser
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations
import jetbrains.youtrack.api.reports.DataExportWriter
import org.apache.poi.ss.usermodel.CellType
import org.apache.poi.ss.util.WorkbookUtil
import org.apache.poi.xssf.streaming.SXSSFSheet
import org.apache.poi.xssf.streaming.SXSSFWorkbook

class XlsxWriter(private val outputStream: OutputStream, name: String?) : DataExportWriter, Closeable {

    private val dateFormat = dateFormatter.getDatePatternForName(currentUser.generalProfile.dateFieldFormat)
    private val timeZone = currentUser.generalProfile.timeZone

    /**
     * This streaming workbook keeps only the last 20 rows in memory and flushes older rows to
     * temporary files, so earlier rows cannot be revisited.
     */
    private val workbook = SXSSFWorkbook(20)

    private val worksheet: SXSSFSheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(name))

    private var rowNumber = 0
    private var columnNumber = 0

    /**
     * Row 0 exists from construction, so the first cells land in it without a nextRow call, and
     * rowNumber is then 1.
     */
    private var row = worksheet.createRow(rowNumber++)

    /**
     * One style per format, made with its first cell and shared by the rest: a workbook holds at
     * most 64000 styles.
     */
    private val floatStyle by lazy {
        workbook.createCellStyle().apply {
            dataFormat = workbook.createDataFormat().getFormat("#.###")
        }
    }
    private val dateStyle by lazy { workbook.createCellStyle().apply { dataFormat = workbook.createDataFormat().getFormat(dateFormat) } }

    override fun writeEmptyValue() {
        newCell(CellType.BLANK)
    }

    override fun writeString(data: String?) {
        newCell(CellType.STRING).apply {
            // Excel limits cell text to 32767 characters
            if (data != null) setCellValue(data.take(32767))
        }
    }

    override fun writeInteger(data: Int?) {
        newCell(CellType.NUMERIC).apply {
            if (data != null) setCellValue(data.toDouble())
        }
    }

    override fun writeFloat(data: Float?) {
        newCell(CellType.NUMERIC).apply {
            if (data != null) {
                this.setCellValue(data.toDouble())
                // The float style is set only for non-null values, so a null leaves an empty
                // numeric cell with the default style.
                this.cellStyle = floatStyle
            }
        }
    }

    override fun writeDate(data: Long?) {
        // The cell gets the date style even for null, and a Calendar value makes it numeric and
        // shown in the user's pattern.
        newCell(CellType.BLANK).apply {
            this.cellStyle = dateStyle
            if (data != null) setCellValue(DateTimeOperations.convert(data, timeZone).toCalendar(null))
        }
    }

    override fun close() {
        try {
            workbook.write(outputStream)
        } finally {
            // Deletes the temporary files left by the streaming workbook, also when writing fails.
            workbook.dispose()
            workbook.close()
        }
    }

    private fun newCell(cellType: CellType) = row.createCell(columnNumber++, cellType)

    fun nextRow() {
        row = worksheet.createRow(rowNumber++)
        columnNumber = 0
    }
}
