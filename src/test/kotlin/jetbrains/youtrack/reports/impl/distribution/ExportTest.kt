/*
 * Checks report export end to end. Flat and time reports are downloaded as CSV and XLSX over HTTP,
 * and the test checks the headers, file names and table contents. Report types without an exporter
 * are checked for the errors they answer. The exporter factory is then driven directly with
 * hand-written data sources, to test quoting, user date formats and workbooks large enough to
 * strain cell styles. The catalogue of report settings is read from the Spring context last.
 */
package jetbrains.youtrack.reports.impl.distribution

import jetbrains.charisma.plugins.ReportSettings
import jetbrains.youtrack.api.reports.DataExportWriter
import jetbrains.youtrack.api.reports.DataExporterFactory
import jetbrains.youtrack.api.reports.ExportDataSource
import jetbrains.youtrack.host.HostData
import jetbrains.youtrack.host.IssueFields
import jetbrains.youtrack.host.millis
import jetbrains.youtrack.reports.export.AbstractYoutrackReportRenderingSettings
import jetbrains.youtrack.reports.export.XlsxDataExporter
import jetbrains.youtrack.reports.impl.history.HistoryRest
import jetbrains.youtrack.reports.impl.history.HistoryRest.create
import jetbrains.youtrack.reports.ReportsRest
import jetbrains.youtrack.reports.ReportsRest.fixed
import jetbrains.youtrack.reports.TestHost
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.calculate
import jetbrains.youtrack.reports.impl.distribution.flat.XdFlatDistributionReport
import jetbrains.youtrack.reports.impl.distribution.matrix.XdIssueReportSortOrder
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.first
import org.apache.poi.ss.usermodel.DataFormatter
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64

/**
 * Every test shares one calculated flat report, plus time and history reports made through
 * HistoryRest.
 */
class ExportTest {
    companion object {
        /** Alice's calculated report of the bugs in DEMO by priority. */
        val id: String by lazy {
            // Runs once for the class, on first access. calculate waits for the calculation but
            // answers the outcome, not the id.
            calculate("alice", XdFlatDistributionReport) {
                name = "Bugs by priority"
                xSortOrder = XdIssueReportSortOrder.DISPLAY_NAME_ASC
                xReportAxis!!.customFieldPrototype = prototype("Priority")
                projects.add(HostData.project("DEMO"))
                query = "Type: Bug"
            }
            // The id is looked up by name, so this relies on no other report being named "Bugs by
            // priority".
            TestHost.asUser("alice") { XdReport.filter { it.name eq "Bugs by priority" }.first().xdId }
        }
    }

    /** The response's Content-Type, Content-Disposition and body. */
    private fun download(format: String, report: String = id, login: String = "alice"): Triple<String, String, ByteArray> {
        // Opened by hand rather than through TestHost.http, so the response headers can be read.
        val c = URL("http://127.0.0.1:${TestHost.port}/api/reports/$report/export/$format").openConnection() as HttpURLConnection
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("$login:x".toByteArray()))
        assertEquals(200, c.responseCode)
        // Every download must forbid caching. Cache-Control values are sorted so that header order
        // does not matter.
        assertEquals(listOf("0", "no-cache", "[no-store, no-cache, must-revalidate, post-check=0, pre-check=0]"),
                listOf(c.getHeaderField("Expires"), c.getHeaderField("Pragma"), c.headerFields["Cache-Control"]!!.sorted().toString()))
        return Triple(c.contentType, c.getHeaderField("Content-Disposition"), c.inputStream.use { it.readBytes() })
    }

    @Test
    fun csvHasTheHeaderAndOneRowPerColumn() {
        val (type, disposition, body) = download("csv")
        // The header is compared in lowercase with spaces removed, so spacing and case of the
        // charset parameter do not matter.
        assertEquals("text/csv;charset=utf-8", type.lowercase().replace(" ", ""))
        // The plain filename keeps the spaces. The extended UTF-8 form encodes them as %20.
        assertEquals("attachment;filename=\"Bugs by priority.csv\"; filename*=UTF-8''Bugs%20by%20priority.csv", disposition)
        // A byte-order mark comes first, every value is quoted, and rows end with CRLF except the
        // last. Each axis value gives one row with its count.
        assertEquals("\uFEFF\"Priority\",\"Count\"\r\n\"Critical\",\"1\"\r\n\"Normal\",\"1\"\r\n\"Minor\",\"1\"", String(body, Charsets.UTF_8))
    }

    @Test
    fun xlsxIsAWorkbookWithTheSameTable() {
        val (_, disposition, body) = download("xlsx")
        assertEquals("attachment;filename=\"Bugs by priority.xlsx\"; filename*=UTF-8''Bugs%20by%20priority.xlsx", disposition)
        val sheet = XSSFWorkbook(body.inputStream()).getSheet("Bugs by priority")
        // Counts are numeric cells, so they read back as "1.0".
        assertEquals(listOf(listOf("Priority", "Count"), listOf("Critical", "1.0"), listOf("Normal", "1.0"), listOf("Minor", "1.0")),
                sheet.map { row -> row.map { it.toString() } })
    }

    @Test
    fun timeReportGivesOneRowPerWorkItemWithItsGroup() {
        // Work items are grouped by their work type.
        val byType = ""","query":"Priority: Normal","grouping":{"${'$'}type":"WorkItemBasedGrouping","field":{"${'$'}type":"GroupByTypes","id":"WORK_TYPE"}}"""
        val report = create("TimeReport", fixed("2026-11-01", "2026-11-30"), byType, "line")["id"].asText()
        val (_, disposition, csv) = download("csv", report, "hank")
        assertEquals("attachment;filename=\"TimeReport.csv\"; filename*=UTF-8''TimeReport.csv", disposition)
        // A minimal CSV split: drop the mark, split rows on CRLF, strip the outer quotes and split
        // on "," between quotes. This only works while no value contains that sequence.
        val rows = String(csv, Charsets.UTF_8).removePrefix("\uFEFF").split("\r\n").map { it.removeSurrounding("\"").split("\",\"") }
        // Each work item is its own row. groupName repeats the type because the grouping is by
        // type.
        assertEquals(listOf(listOf("authorLogin", "authorName", "date", "description", "duration", "estimation", "issueId", "issueSummary", "type", "groupName"),
                listOf("alice", "Alice Smith", "2026-11-04", "", "90", "240", "HIS-2", "Slow search", "Development", "Development"),
                listOf("alice", "Alice Smith", "2026-11-04", "", "30", "0", "HIS-4", "Disk full", "Testing", "Testing")), rows)
        // The workbook must hold the same cells, read as text, as the CSV.
        assertEquals(rows, XSSFWorkbook(download("xlsx", report, "hank").third.inputStream()).getSheet("TimeReport").map { r -> r.map { it.toString() } })
    }

    @Test
    fun typesWithoutExportAnswerAsTheirSettingsDo() {
        // Creates the report as hank and cuts its id out of the raw JSON. It then answers the
        // status and body of the CSV export.
        fun export(type: String, range: String) = TestHost.http("POST", "/api/reports?fields=id", "hank",
                """{"${'$'}type":"$type","name":"$type export","projects":[{"id":"${HistoryRest.his}"}]$range}""").second.substringAfter("id\":\"").substringBefore('"')
                .let { TestHost.http("GET", "/api/reports/$it/export/csv", "hank") }
        val week = ""","range":${fixed("2026-11-01", "2026-11-07")}"""
        val (estimation, state) = TestHost.asUser("hank") { listOf("Estimation", "State").map { IssueFields.prototype(it).xdId } }
        // These three types answer 404, with a message naming the type id of their settings.
        assertEquals(listOf("gantt", "resolveRate", "verifyRate").map { 404 to "Report type $it not found" },
                listOf(export("GanttReport", ""","estimationField":{"id":"$estimation"}"""), export("ResolveRateReport", week), export("VerifyRateReport", week))
                        .map { (code, body) -> code to ReportsRest.mapper.readTree(body)["error_description"].asText() })
        // An average age report answers 500.
        assertEquals(500, export("AverageAgeReport", """$week,"customField":{"id":"$state"}""").first)
    }

    @Test
    fun exporterFactoryWritesAnySourceInTheUsersDateFormat() {
        val factory = TestHost.context.getBean("dataExporterFactory") as DataExporterFactory
        // Exactly two exporters exist, in this order, and no exporter serves text/plain.
        assertEquals(listOf("csv", "xlsx", null), factory.all.map { it.id } + factory.forMime("text/plain"))
        val out = ByteArrayOutputStream()
        TestHost.asUser("alice") {
            factory.forMime("text/csv")!!.export(object : ExportDataSource {
                var rows = 1
                override val fileName = "x"
                // The header's quotes are doubled in CSV, and null is written as an empty field
                // without quotes.
                override fun writeHeader(context: DataExportWriter) = context.run { writeString("Say \"hi\""); writeString(null) }
                // The post-decrement makes this true once (1 > 0) and then false (0 > 0), so
                // exactly one data row is written.
                override fun hasNextDataRow(context: DataExportWriter) = rows-- > 0
                override fun writeDataRow(context: DataExportWriter) = context.run { writeDate(millis("2026-11-03T23:30:00")); writeInteger(7) }
            }, out)
        }
        // The date is written in alice's dd.MM.yyyy format. The written day comes after the day
        // given to millis, so the date is rendered in alice's time zone, not in the zone millis
        // reads.
        assertEquals("\uFEFF\"Say \"\"hi\"\"\",\r\n\"04.11.2026\",\"7\"", out.toString("UTF-8"))
        // 64001 rows of a float and a date: one style per format, where one per cell passed the workbook's 64000.
        val xlsx = ByteArrayOutputStream()
        TestHost.asUser("alice") {
            factory.forMime(XlsxDataExporter.MIME)!!.export(object : ExportDataSource {
                var rows = 64001
                override val fileName = "x"
                override fun writeHeader(context: DataExportWriter) = context.writeString("n")
                override fun hasNextDataRow(context: DataExportWriter) = rows-- > 0
                override fun writeDataRow(context: DataExportWriter) = context.run { writeFloat(1.25f); writeDate(millis("2026-11-03T23:30:00")) }
            }, xlsx)
        }
        // Row 0 is the header, so row 64001 is the last data row. DataFormatter shows the values
        // as the cell formats render them.
        assertEquals(listOf("1.25", "04.11.2026"), XSSFWorkbook(xlsx.toByteArray().inputStream()).getSheet("x").getRow(64001).map { DataFormatter().formatCellValue(it) })
    }

    @Test
    fun catalogueListsTheTypesSortedWithNamesAndMenuUrls() {
        // The catalogue comes from the Spring context. Each entry is cast so its type, display
        // name and menu URL can be read.
        val all = (TestHost.context.getBean("youtrackReportSettingsList") as ReportSettings).allSettingsList!!.map { it as AbstractYoutrackReportRenderingSettings }
        // Fourteen types, listed in alphabetical order of their type id.
        assertEquals(listOf("averageAge", "customDistribution", "estimation", "eventTransition", "fixRate", "flatDistribution", "gantt", "issueDistribution",
                "issuesPerAssignee", "issuesPerProject", "reopenedDistribution", "resolutionTime", "time", "verifiedDistribution"), all.map { it.type })
        // all[12] is time, whose menu URL appends the given query. all[7] is issueDistribution,
        // whose URL carries presentation=MATRIX even when the query is null.
        assertEquals(listOf("Display Name", "/reports/time/create?a=1", "/reports/issueDistribution/create?presentation=MATRIX"),
                listOf(all[12].typeDisplayName, all[12].getMenuItemUrl("a=1"), all[7].getMenuItemUrl(null)))
    }
}
