/*
 * Checks distribution reports built through /api/reports. Flat reports count issues per value of
 * one axis; matrix reports count them per pair of values. The top-level helpers turn host names
 * into the JSON ids the REST API takes and rerun a column's or cell's query through the issue
 * search. This proves that every stored query string finds exactly the counted issues. Two tests
 * bypass REST. One stores an axis naming a missing field. The other loads extra host data to push
 * a matrix past its cell limit.
 */
package jetbrains.youtrack.reports.impl.distribution

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.persistent.parser
import jetbrains.charisma.smartui.parser.search.IssueSearch
import jetbrains.charisma.smartui.persistent.Context
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.youtrack.host.CoreSection
import jetbrains.youtrack.host.HostData
import jetbrains.youtrack.host.IssueDataSection
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.reports.TestHost
import jetbrains.youtrack.reports.impl.calculate
import jetbrains.youtrack.reports.ReportsRest.create
import jetbrains.youtrack.reports.ReportsRest.report
import jetbrains.youtrack.reports.impl.distribution.flat.XdFlatDistributionReport
import jetbrains.youtrack.reports.impl.distribution.matrix.XdIssueReportSortOrder
import jetbrains.youtrack.reports.impl.distribution.matrix.XdMatrixReport
import jetbrains.youtrack.reports.ReportsRest.rows
import kotlinx.dnq.toXd
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.net.URLEncoder

/**
 * The `!!` fails the calling test at once when the host has no custom field of that name.
 */
fun prototype(name: String) = XdCustomFieldPrototype.findPrototype(name)!!

/** The JSON list of the projects of [keys]. */
fun projects(vararg keys: String) = TestHost.asUser("root") { keys.joinToString(",", "[", "]") { """{"id":"${HostData.project(it).xdId}"}""" } }

/** The JSON of an axis on the custom field named [field], or else on the predefined field of that presentation. */
fun axis(field: String) = """{"field":{"id":"${TestHost.asUser("root") { XdCustomFieldPrototype.findPrototype(field)?.xdId } ?: field}"}}"""

/** The issues a column's query string finds in the projects, as the owner sees them. */
fun found(query: String?, vararg projects: String, login: String = "root") = TestHost.asUser(login) {
    // The query is parsed with the given projects as context and searched as the user named by
    // login. The result is the set of readable issue ids, so callers can compare sizes or exact
    // issues.
    IssueSearch.issues(parser.parse(projects.map { HostData.project(it).entity }, query, Context()), HostData.user(login).entity, true)
            .map { it.toXd<XdIssue>().idReadable }.toSet()
}

/** Flat and matrix reports made and read through /api/reports. */
class DistributionReportsTest {
    /**
     * Passed as the data fields, so each test reads columns with their query, URL, colour and sort
     * index.
     */
    private val columns = "columns(name,size,issuesQuery,queryUrl,colorIndex(id),naturalSortIndex,avatarUrl,user(login))"

    /**
     * Unresolved issues of DEMO and OPS, counted by Priority in the given order. The
     * ",presentation" argument adds the top-level presentation member to the answer.
     */
    private fun flat(order: String, more: String = "") = create("root", report("FlatDistributionReport",
            ""","projects":${projects("DEMO", "OPS")},"query":"#Unresolved","xaxis":${axis("Priority")},"xsortOrder":"$order"$more"""), columns, ",presentation")

    /** Each column's query finds its issues, and its URL opens that query. */
    private fun assertQueries(columns: JsonNode, login: String = "root") = columns.forEach {
        // As a worked check: a column of size 3 must have an issuesQuery that finds exactly three
        // issues as login.
        assertEquals(it["size"].asInt(), found(it["issuesQuery"].asText(), login = login).size)
        // URLEncoder writes spaces as '+', so they are swapped for %20 to match the encoding the
        // report uses in queryUrl.
        assertEquals("issues?q=" + URLEncoder.encode(it["issuesQuery"].asText(), Charsets.UTF_8).replace("+", "%20"), it["queryUrl"].asText().substringAfterLast('/'))
    }

    @Test
    fun flatReportCountsTheIssuesOfEachValue() {
        val pie = flat("DISPLAY_NAME_ASC", ""","presentation":"PIE"""")
        val columns = pie["data"]["columns"]
        // Each row is name, size and colour id.
        assertEquals(listOf(listOf("Critical", "2", "1"), listOf("Normal", "3", "3"), listOf("Minor", "1", "4")), columns.rows("name", "size", "colorIndex/id"))
        // The column query is the project clause, then the report query, then the axis value.
        assertEquals("project: DEMO, OPS #Unresolved Priority: Normal", columns[1]["issuesQuery"].asText())
        assertQueries(columns)
        assertEquals("PIE", pie["presentation"].asText())
    }

    @Test
    fun flatReportSortsByEachOrder() {
        val orders = listOf("COUNT_INDEX_ASC", "COUNT_INDEX_DESC", "DISPLAY_NAME_ASC", "DISPLAY_NAME_DESC")
        // naturalSortIndex stays with the value in every order (Critical 0, Normal 1, Minor 2).
        // With the pie's counts of 2, 3 and 1, COUNT_INDEX_ASC gives Minor(1), Critical(2),
        // Normal(3), and COUNT_INDEX_DESC gives Normal, Critical, Minor.
        assertEquals(listOf("Minor:2 Critical:0 Normal:1", "Normal:1 Critical:0 Minor:2", "Critical:0 Normal:1 Minor:2", "Minor:2 Normal:1 Critical:0"),
                orders.map { o -> flat(o)["data"]["columns"].rows("name", "naturalSortIndex").joinToString(" ") { it.joinToString(":") } })
    }

    @Test
    fun issuesPerProject() {
        val perProject = create("root", report("IssuePerProjectReport", ""","query":"Type: Bug","presentation":"DEFAULT""""), columns, ",presentation")
        val columns = perProject["data"]["columns"]
        // With no projects set, the report spans every project the owner sees: three bugs in Demo
        // and one in Operations.
        assertEquals(listOf(listOf("Demo", "3"), listOf("Operations", "1")), columns.rows("name", "size"))
        assertEquals(setOf("OPS-3"), found(columns[1]["issuesQuery"].asText()))
        assertEquals("DEFAULT", perProject["presentation"].asText())
    }

    @Test
    fun issuesPerAssigneeShowsTheOwnerByName() {
        val columns = create("alice", report("IssuePerAssigneeReport"), columns)["data"]["columns"]
        // Unassigned comes first and has no user, so its login path reads as an empty string. Only
        // that column lacks an avatar URL.
        assertEquals(listOf(listOf("Unassigned", "6", ""), listOf("Alice Smith", "3", "alice"), listOf("Bob Jones", "2", "bob")), columns.rows("name", "size", "user/login"))
        assertEquals(listOf(true, false, false), columns.map { it["avatarUrl"].isNull })
        // The queries are rerun as alice, the report's owner, since the counts are what she sees.
        assertQueries(columns, "alice")
    }

    @Test
    fun anAxisOnAFieldTheHostDoesNotHaveFailsToCalculate() {
        // The REST API names fields by id, so only a stored axis can name a field that is gone.
        val flat = calculate("root", XdFlatDistributionReport) {
            xSortOrder = XdIssueReportSortOrder.COUNT_INDEX_ASC
            // The flat report's axis is nullable, unlike the matrix axes. Setting the presentation
            // on the stored axis names a predefined field that does not exist.
            xReportAxis!!.predefinedFieldPresentation = "no such field"
        }
        val matrix = calculate("root", XdMatrixReport) {
            xSortOrder = XdIssueReportSortOrder.COUNT_INDEX_ASC; ySortOrder = XdIssueReportSortOrder.COUNT_INDEX_ASC
            xReportAxis.predefinedFieldPresentation = "project"
            yReportAxis.predefinedFieldPresentation = "no such field"
        }
        listOf(flat, matrix).forEach {
            // Both reports fail with the same error. In the matrix, the valid project axis on x
            // does not prevent the failure caused by y.
            assertEquals("CALCULATION_ERROR" to "Incorrect report field settings, report requested non-existent issue predefined field: no such field", it.error to it.message)
        }
    }

    /**
     * The x axis is ordered by display name and y by descending count. counts, queryStrings and
     * queryUrls are indexed [x][y] by each column's index.
     */
    private fun matrix(x: String, y: String, more: String = "", login: String = "root") = create(login, report("MatrixReport",
            ""","xaxis":${axis(x)},"yaxis":${axis(y)},"xsortOrder":"DISPLAY_NAME_ASC","ysortOrder":"COUNT_INDEX_DESC"$more"""),
            "xcolumns(name,size,index),ycolumns(name,size,index),counts,queryStrings,queryUrls,xfilter(field(name)),yfilter(field(name)),tooBig", ",presentation")

    /** Every cell's query string finds its issues. */
    private fun assertCellQueries(data: JsonNode, vararg keys: String) = data["xcolumns"].forEach { x ->
        data["ycolumns"].forEach { y ->
            val (i, j) = x["index"].asInt() to y["index"].asInt()
            // A cell without a query string must hold a count of 0.
            assertEquals(data["counts"][i][j].asInt(), data["queryStrings"][i][j].takeIf { !it.isNull }?.let { found(it.asText(), *keys).size } ?: 0)
        }
    }

    @Test
    fun matrixOfACustomAndAPredefinedField() {
        val byProject = matrix("Priority", "project", ""","query":"Type: Bug","presentation":"MATRIX"""")
        val data = byProject["data"]
        assertEquals(listOf(listOf("Critical", "1"), listOf("Normal", "2"), listOf("Minor", "1")), data["xcolumns"].rows("name", "size"))
        assertEquals(listOf(listOf("Demo", "3"), listOf("Operations", "1")), data["ycolumns"].rows("name", "size"))
        // Cell [1][1] is Normal by Operations. Its query is the report query, then the y value,
        // then the x value.
        assertEquals("Type: Bug project: OPS Priority: Normal", data["queryStrings"][1][1].asText())
        // In the URL, ':' is encoded as %3A and spaces as %20.
        assertEquals("issues?q=Type%3A%20Bug%20project%3A%20OPS%20Priority%3A%20Normal", data["queryUrls"][1][1].asText().substringAfterLast('/'))
        // Each filter names its axis field: the custom Priority on x and the predefined project on
        // y.
        assertEquals(listOf("Priority", "project", "MATRIX"), listOf(data["xfilter"]["field"]["name"], data["yfilter"]["field"]["name"], byProject["presentation"]).map { it.asText() })
        assertCellQueries(data)
    }

    @Test
    fun matrixOfDatesGroupedByDayWeekMonthAndYear() {
        val demo = ""","projects":${projects("DEMO")}"""
        // Dates are grouped into week labels on x and year-month labels on y.
        val weekAndMonth = matrix("created", "updated", ""","xgrouping":"WEEK","ygrouping":"MONTH","query":"#Unresolved"$demo""")
        assertEquals("DEFAULT", weekAndMonth["presentation"].asText())
        val byWeekAndMonth = weekAndMonth["data"]
        assertEquals(listOf(listOf("2026-W02", "2"), listOf("2026-W06", "1"), listOf("2026-W45", "2")), byWeekAndMonth["xcolumns"].rows("name", "size"))
        assertEquals(listOf(listOf("2026-01", "2"), listOf("2026-11", "2"), listOf("2026-02", "1")), byWeekAndMonth["ycolumns"].rows("name", "size"))
        assertCellQueries(byWeekAndMonth, "DEMO")
        val byDayAndYear = matrix("resolved", "Due Date", ""","xgrouping":"DAY","ygrouping":"YEAR"$demo""")["data"]
        assertEquals(listOf("2026-01-20", "2026-02-10", "2026-11-05"), byDayAndYear["xcolumns"].map { it["name"].asText() })
        // Issues with no Due Date get a column of their own.
        assertEquals(listOf(listOf("2026", "2"), listOf("No Due Date", "1")), byDayAndYear["ycolumns"].rows("name", "size"))
        assertCellQueries(byDayAndYear, "DEMO")
    }

    @Test
    fun anIssueCountsInEachCellAndMoreThanTenThousandCellsAreTooBig() {
        // One issue with 101 values of a field: 101 cells with the project, 10201 with the field on both axes.
        val labels = (0..100).joinToString(",") { "\"L$it\"" }
        // Adds the BIG project, a group with permission there, its user bigboss and the
        // multi-valued Labels field.
        val data = ObjectMapper().readTree("""{"projects": [{"key": "BIG"}], "groups": [{"name": "big", "permissions": "CREATE_WATCH_FOLDER", "projects": ["BIG"]}],
            "users": [{"login": "bigboss", "groups": ["big"]}], "fields": [{"name": "Labels", "type": "enum[*]", "projects": ["BIG"], "values": [$labels]}],
            "issues": [{"project": "BIG", "number": 1, "fields": {"Labels": [$labels]}}]}""")
        // The core section is loaded before the issue section, in one root transaction whose flush
        // makes BIG readable by the later REST calls.
        TestHost.asUser("root") { CoreSection.load(data); IssueDataSection().load(data) }
        val big = ""","projects":${projects("BIG")}"""
        val each = matrix("Labels", "project", big, "bigboss")["data"]
        // The single issue is counted in each of its 101 Labels cells, so the counts add up to 101
        // rather than 1.
        assertEquals(listOf(101, 1, 101), listOf(each["xcolumns"].size(), each["ycolumns"].size(), each["counts"].sumOf { x -> x.sumOf { it.asInt() } }))
        val tooBig = matrix("Labels", "Labels", big, "bigboss")["data"]
        // Labels on both axes gives 101 × 101 = 10201 cells. That exceeds 10000, so tooBig is set.
        // The x filter is still named, but no columns or counts are returned, and their sizes add
        // up to 0.
        assertEquals(listOf(true, "Labels", 0), listOf(tooBig["tooBig"].asBoolean(), tooBig["xfilter"]["field"]["name"].asText(), tooBig["xcolumns"].size() + tooBig["counts"].size()))
    }
}
