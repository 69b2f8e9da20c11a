package jetbrains.youtrack.reports.impl.distribution

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.persistent.parser
import jetbrains.charisma.smartui.parser.search.IssueSearch
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.youtrack.core.persistent.XdDateGroupingOption
import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.youtrack.host.CoreSection
import jetbrains.youtrack.host.HostData
import jetbrains.youtrack.host.IssueDataSection
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.reports.TestHost
import jetbrains.youtrack.reports.impl.calculate
import jetbrains.youtrack.reports.impl.distribution.flat.XdFlatDistributionReport
import jetbrains.youtrack.reports.impl.distribution.flat.XdIssuesPerAssigneeReport
import jetbrains.youtrack.reports.impl.distribution.flat.XdIssuesPerProjectReport
import jetbrains.youtrack.reports.impl.distribution.matrix.MatrixReportDataJson
import jetbrains.youtrack.reports.impl.distribution.matrix.XdIssueReportSortOrder
import jetbrains.youtrack.reports.impl.distribution.matrix.XdMatrixReport
import kotlinx.dnq.toXd
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

fun prototype(name: String) = XdCustomFieldPrototype.findPrototype(name)!!

/** The issues a column's query string finds in the projects, as the owner sees them. */
fun found(query: String?, vararg projects: String, login: String = "root") = TestHost.asUser(login) {
    IssueSearch.issues(parser.parse(projects.map { HostData.project(it).entity }, query, Context()), HostData.user(login).entity, true)
            .map { it.toXd<XdIssue>().idReadable }.toSet()
}

class DistributionReportsTest {
    private fun flat(order: String) = calculate("root", XdFlatDistributionReport) {
        xSortOrder = XdIssueReportSortOrder.get(order)
        xReportAxis!!.customFieldPrototype = prototype("Priority")
        projects.add(HostData.project("DEMO"))
        projects.add(HostData.project("OPS"))
        query = "#Unresolved"
    }.data!!

    @Test
    fun flatReportCountsTheIssuesOfEachValue() {
        val columns = flat("DISPLAY_NAME_ASC").columns
        assertEquals(listOf("Critical" to 2, "Normal" to 3, "Minor" to 1), columns.map { it.displayName to it.size })
        assertEquals(listOf(1, 3, 4), columns.map { it.colorIndex })
        assertEquals("#Unresolved Priority: Normal", columns[1].queryString)
        columns.forEach { assertEquals(it.size, found(it.queryString, "DEMO", "OPS").size) }
    }

    @Test
    fun flatReportSortsByEachOrder() {
        val orders = listOf("COUNT_INDEX_ASC", "COUNT_INDEX_DESC", "DISPLAY_NAME_ASC", "DISPLAY_NAME_DESC")
        assertEquals(listOf(listOf("Minor", "Critical", "Normal"), listOf("Normal", "Critical", "Minor"), listOf("Critical", "Normal", "Minor"), listOf("Minor", "Normal", "Critical")),
                orders.map { o -> flat(o).columns.map { it.displayName } })
    }

    @Test
    fun issuesPerProject() {
        val columns = calculate("root", XdIssuesPerProjectReport) { query = "Type: Bug" }.data!!.columns
        assertEquals(listOf("Demo" to 3, "Operations" to 1), columns.map { it.displayName to it.size })
        assertEquals(setOf("OPS-3"), found(columns[1].queryString))
    }

    @Test
    fun issuesPerAssigneeShowsTheOwnerByName() {
        val columns = calculate("alice", XdIssuesPerAssigneeReport) { }.data!!.columns
        assertEquals(listOf("Unassigned" to 6, "Alice Smith" to 3, "Bob Jones" to 2), columns.map { it.displayName to it.size })
        assertEquals(listOf(null, true, true), columns.map { c -> c.avatarUrl?.let { it.endsWith(c.userRingId!!) } })
        assertEquals(setOf("DEMO-5", "DEMO-8"), found(columns[2].queryString, login = "alice"))
    }

    @Test
    fun flatReportWithoutItsFieldFailsToCalculate() {
        val failed = calculate("root", XdFlatDistributionReport) {
            xSortOrder = XdIssueReportSortOrder.COUNT_INDEX_ASC
            xReportAxis!!.predefinedFieldPresentation = "no such field"
        }
        assertEquals("CALCULATION_ERROR" to "Incorrect report field settings, report requested non-existent issue predefined field: no such field", failed.error to failed.message)
    }

    private fun matrix(x: XdMatrixReport.() -> Unit, y: XdMatrixReport.() -> Unit, vararg keys: String, query: String? = null) = calculate("root", XdMatrixReport) {
        xSortOrder = XdIssueReportSortOrder.DISPLAY_NAME_ASC
        ySortOrder = XdIssueReportSortOrder.COUNT_INDEX_DESC
        keys.forEach { projects.add(HostData.project(it)) }
        this.query = query
        x()
        y()
    }.data!!

    /** Every cell's query string finds its issues. */
    private fun assertCellQueries(data: MatrixReportDataJson, vararg keys: String) = data.xcolumns.forEach { x ->
        data.ycolumns.forEach { y -> assertEquals(data.getCount(x, y), data.queryStrings[x.index][y.index]?.let { found(it, *keys).size } ?: 0) }
    }

    @Test
    fun matrixOfACustomAndAPredefinedField() {
        val data = matrix({ xReportAxis.customFieldPrototype = prototype("Priority") }, { yReportAxis.predefinedFieldPresentation = "project" }, query = "Type: Bug")
        assertEquals(listOf("Critical" to 1, "Normal" to 2, "Minor" to 1), data.xcolumns.map { it.displayName to it.size })
        assertEquals(listOf("Demo" to 3, "Operations" to 1), data.ycolumns.map { it.displayName to it.size })
        assertEquals("Type: Bug project: OPS Priority: Normal", data.queryStrings[1][1])
        assertEquals("Priority" to "project", data.xfilter to data.yfilter)
        assertCellQueries(data)
    }

    @Test
    fun matrixOfDatesGroupedByDayWeekMonthAndYear() {
        val byWeekAndMonth = matrix({ xReportAxis.predefinedFieldPresentation = "created"; xGrouping = XdDateGroupingOption.WEEK },
                { yReportAxis.predefinedFieldPresentation = "updated"; yGrouping = XdDateGroupingOption.MONTH }, "DEMO", query = "#Unresolved")
        assertEquals(listOf("2026-W02" to 2, "2026-W06" to 1, "2026-W45" to 2), byWeekAndMonth.xcolumns.map { it.displayName to it.size })
        assertEquals(listOf("2026-01" to 2, "2026-11" to 2, "2026-02" to 1), byWeekAndMonth.ycolumns.map { it.displayName to it.size })
        assertCellQueries(byWeekAndMonth, "DEMO")
        val byDayAndYear = matrix({ xReportAxis.predefinedFieldPresentation = "resolved"; xGrouping = XdDateGroupingOption.DAY },
                { yReportAxis.customFieldPrototype = prototype("Due Date"); yGrouping = XdDateGroupingOption.YEAR }, "DEMO")
        assertEquals(listOf("2026-01-20", "2026-02-10", "2026-11-05"), byDayAndYear.xcolumns.map { it.displayName })
        assertEquals(listOf("2026" to 2, "No Due Date" to 1), byDayAndYear.ycolumns.map { it.displayName to it.size })
        assertCellQueries(byDayAndYear, "DEMO")
    }

    @Test
    fun matrixOfMoreThanTenThousandCellsIsTooBig() {
        // One issue with 101 values of a field, the field on both axes: 10201 cells.
        val labels = (0..100).joinToString(",") { "\"L$it\"" }
        val data = ObjectMapper().readTree("""{"projects": [{"key": "BIG"}], "groups": [{"name": "big", "projects": ["BIG"]}],
            "users": [{"login": "bigboss", "groups": ["big"]}], "fields": [{"name": "Labels", "type": "enum[*]", "projects": ["BIG"], "values": [$labels]}],
            "issues": [{"project": "BIG", "number": 1, "fields": {"Labels": [$labels]}}]}""")
        TestHost.asUser("root") { CoreSection.load(data); IssueDataSection().load(data) }
        val matrix = calculate("bigboss", XdMatrixReport) {
            xSortOrder = XdIssueReportSortOrder.COUNT_INDEX_ASC
            ySortOrder = XdIssueReportSortOrder.COUNT_INDEX_ASC
            xReportAxis.customFieldPrototype = prototype("Labels")
            yReportAxis.customFieldPrototype = prototype("Labels")
        }.data!!
        assertEquals(listOf(true, "Labels", 0), listOf(matrix.tooBig, matrix.xfilter, matrix.xcolumns.size + matrix.counts.size))
    }
}
