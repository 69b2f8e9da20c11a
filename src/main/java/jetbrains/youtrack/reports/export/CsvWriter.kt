/*
 * Writes CSV cells as UTF-8 text, starting with a byte order mark. Every non-null string is
 * quoted, and dates use the current user's date format and time zone, read once at construction. A
 * flag records whether the next cell starts a row, so separators appear only between cells.
 * nextRow ends the line and resets the flag.
 */
package jetbrains.youtrack.reports.export

import java.io.BufferedWriter
import java.io.Closeable
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets
import jetbrains.charisma.date.dateFormatter
import jetbrains.charisma.persistent.currentUser
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations
import jetbrains.youtrack.api.reports.DataExportWriter

class CsvWriter(outputStream: OutputStream) : DataExportWriter, Closeable {
    companion object {
        const val FIELDS_SEPARATOR = ","
        const val LINE_SEPARATOR = "\r\n"
    }

    private val dateFormat = dateFormatter.getDateFormatterForName(currentUser.generalProfile.dateFieldFormat)
    private val timeZone = currentUser.generalProfile.timeZone
    private val writer = BufferedWriter(OutputStreamWriter(outputStream, StandardCharsets.UTF_8), 64 * 1024)
    private var firstValueInARow = true

    init {
        // byte order mark
        writer.write("\uFEFF")
    }

    override fun writeEmptyValue() {
        // A comma goes only before the second and later cells of a row, so two strings give
        // "a","b".
        if (!firstValueInARow) {
            writer.append(FIELDS_SEPARATOR)
        }
        firstValueInARow = false
    }

    override fun writeString(data: String?) {
        writeEmptyValue()
        // A null writes an empty, unquoted cell. Any other value, numbers included, is quoted.
        writer.append(if (data != null) getEscaped(data) else "")
    }

    override fun writeInteger(data: Int?) = writeString(data?.toString())

    override fun writeFloat(data: Float?) = writeString(data?.toString())

    /**
     * A null time leaves the cell empty. Otherwise the time is converted to the user's time zone,
     * printed, and quoted like any string.
     */
    override fun writeDate(time: Long?) = if (time == null) writeEmptyValue()
                                          else writeString(dateFormat.print(DateTimeOperations.convert(time, timeZone)))

    override fun close() = writer.close()

    fun nextRow() {
        writer.append(LINE_SEPARATOR)
        firstValueInARow = true
    }

    /**
     * Embedded quotes are doubled and the value is wrapped, so say "x" becomes "say ""x""".
     */
    private fun getEscaped(value: String): String = "\"" + value.replace("\"", "\"\"") + "\""
}
