package jetbrains.youtrack.reports.impl.distribution

import jetbrains.youtrack.host.HostData
import jetbrains.youtrack.reports.TestHost
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.calculate
import jetbrains.youtrack.reports.impl.distribution.flat.XdFlatDistributionReport
import jetbrains.youtrack.reports.impl.distribution.matrix.XdIssueReportSortOrder
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.first
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64

class ExportTest {
    companion object {
        /** Alice's calculated report of the bugs in DEMO by priority. */
        val id: String by lazy {
            calculate("alice", XdFlatDistributionReport) {
                name = "Bugs by priority"
                xSortOrder = XdIssueReportSortOrder.DISPLAY_NAME_ASC
                xReportAxis!!.customFieldPrototype = prototype("Priority")
                projects.add(HostData.project("DEMO"))
                query = "Type: Bug"
            }
            TestHost.asUser("alice") { XdReport.filter { it.name eq "Bugs by priority" }.first().xdId }
        }
    }

    /** The response's Content-Type, Content-Disposition and body. */
    private fun download(format: String): Triple<String, String, ByteArray> {
        val c = URL("http://127.0.0.1:${TestHost.port}/api/reports/$id/export/$format").openConnection() as HttpURLConnection
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:x".toByteArray()))
        assertEquals(200, c.responseCode)
        return Triple(c.contentType, c.getHeaderField("Content-Disposition"), c.inputStream.use { it.readBytes() })
    }

    @Test
    fun csvHasTheHeaderAndOneRowPerColumn() {
        val (type, disposition, body) = download("csv")
        assertEquals("text/csv;charset=utf-8", type.lowercase().replace(" ", ""))
        assertEquals("attachment;filename=\"Bugs by priority.csv\"; filename*=UTF-8''Bugs%20by%20priority.csv", disposition)
        assertEquals("\uFEFF\"Priority\",\"Count\"\r\n\"Critical\",\"1\"\r\n\"Normal\",\"1\"\r\n\"Minor\",\"1\"", String(body, Charsets.UTF_8))
    }

    @Test
    fun xlsxIsAWorkbookWithTheSameTable() {
        val (_, disposition, body) = download("xlsx")
        assertEquals("attachment;filename=\"Bugs by priority.xlsx\"; filename*=UTF-8''Bugs%20by%20priority.xlsx", disposition)
        val sheet = XSSFWorkbook(body.inputStream()).getSheet("Bugs by priority")
        assertEquals(listOf(listOf("Priority", "Count"), listOf("Critical", "1.0"), listOf("Normal", "1.0"), listOf("Minor", "1.0")),
                sheet.map { row -> row.map { it.toString() } })
    }
}
