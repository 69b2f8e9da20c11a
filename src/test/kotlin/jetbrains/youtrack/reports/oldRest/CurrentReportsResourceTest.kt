/*
 * Exercises the old REST resource under /rest/current/reports through TestHost's HTTP helper:
 * listing reports, reading one with its data, recalculating and pinning. Each test creates reports
 * with make. make runs as the owner, attaches project HIS only for hank, records the id in made
 * and blocks until the report leaves CALCULATING. After every test, deleteReports removes each
 * recorded report as root. Responses are parsed into Jackson trees, and assertions pick values out
 * by JSON pointer through texts, so one assertEquals can compare several fields at once.
 */
package jetbrains.youtrack.reports.oldRest

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.charisma.keyword.CustomFilterField
import jetbrains.charisma.persistent.xdAllUsersGroup
import jetbrains.youtrack.host.HostData
import jetbrains.youtrack.host.ReportById
import jetbrains.youtrack.host.millis
import jetbrains.youtrack.reports.TestHost
import jetbrains.youtrack.reports.impl.*
import jetbrains.youtrack.reports.impl.distribution.flat.XdIssuesPerProjectReport
import jetbrains.youtrack.reports.impl.distribution.matrix.*
import jetbrains.youtrack.reports.impl.distribution.matrix.XdIssueReportSortOrder.Companion.DISPLAY_NAME_ASC
import jetbrains.youtrack.reports.impl.distribution.prototype
import jetbrains.youtrack.reports.impl.distribution.transition.XdReopenedDistributionReport
import jetbrains.youtrack.reports.impl.elka.*
import jetbrains.youtrack.reports.impl.history.interval.XdResolutionTimeReport
import jetbrains.youtrack.reports.impl.history.rate.XdFixRateReport
import jetbrains.youtrack.reports.impl.time.*
import kotlinx.dnq.XdEntityType
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** List, read, recalculate and pin through the old REST API, over hank's project HIS. */
class CurrentReportsResourceTest {
    /**
     * Ids of the reports created in the current test, in creation order. JUnit makes a new
     * instance per test method, so this starts empty each time.
     */
    private val made = mutableListOf<String>()
    /**
     * A getter, so each read creates a new range entity, and every report that is given week gets
     * its own range.
     */
    private val week get() = XdFixedTimeRange.new { from = millis("2026-11-01"); to = millis("2026-11-07") }

    /**
     * Resolves the id with ReportById, casts it to a report, runs block as root on it and returns
     * the block's value.
     */
    private fun <T> report(id: String, block: XdReport<*>.() -> T) = TestHost.asUser("root") { (ReportById().transform(id) as XdReport<*>).block() }

    /** Makes a report of [type] over HIS owned by [login] and waits until it is calculated. */
    private fun <R : XdReport<*>> make(type: XdEntityType<R>, name: String, login: String = "hank", init: R.() -> Unit = {}) = TestHost.asUser(login) {
        // Only hank's reports get project HIS; other owners get no projects. init runs last, so it
        // can override anything set before it. The id is added to made before the wait, so a
        // report is deleted even if waiting fails. The awaited lambda gives null while the state
        // is CALCULATING and true once it is not.
        type.new { this.name = name; owner = HostData.user(login); if (login == "hank") projects.add(HostData.project("HIS")); init() }.xdId
    }.also { made += it; TestHost.await<Boolean> { report(it) { (state != XdReportState.CALCULATING).takeIf { it } } } }

    /** GETs, or PUTs when the path names an action, as [login]; answers the status and the JSON. */
    private fun call(path: String, login: String? = "hank") = TestHost.http(if (path.count { it == '/' } > 1) "PUT" else "GET", "/rest/current/reports$path", login)
            .let { (code, body) -> code to ObjectMapper().readTree(body.ifEmpty { "null" }) }

    /**
     * Value nodes give their text (JSON null reads "null", numbers their digits), while arrays and
     * objects give compact JSON such as [[0,1,1],[0,1,0],[1,0,0]].
     */
    private fun JsonNode.texts(vararg pointers: String) = pointers.map { at(it).let { n -> if (n.isValueNode) n.asText() else n.toString() } }

    /**
     * Pairs the status with the text of the body's error member.
     */
    private fun error(path: String, login: String?) = call(path, login).let { (code, body) -> code to body["error"].asText() }

    /**
     * Gives an elka report one series named All and a default group with one query over that
     * series, whose axis is the predefined field created.
     */
    private fun XdElkaReport.all(query: String) {
        // The series is created and added first, so the query below can point at it.
        val all = XdElkaSeriesSettings.new { name = "All" }.also { serieses.add(it) }
        defaultGroup = XdElkaDefaultGroupSettings.new { queries.add(XdElkaQuerySettings.new { series = all; this.query = query; field = XdElkaAxis.new { predefinedFieldPresentation = "created" } }) }
    }

    /**
     * Runs after each test and deletes, as root, every report the test made.
     */
    @AfterEach
    fun deleteReports() = made.forEach { report(it) { delete() } }

    @Test
    fun `the list holds the user's readable reports as short beans sorted by name`() {
        // carol owns "old a" and "old b", bob owns "old c"; as none is hank, none has projects.
        listOf("old b" to "carol", "old a" to "carol", "old c" to "bob").forEach { (name, login) -> make(XdIssuesPerProjectReport, name, login) }
        val (code, list) = call("", "carol")
        val names = list.map { it["name"].asText() }
        // Checks three things in one assert: status 200, names already in sorted order, and only
        // carol's two "old" reports visible to her, a before b. Other readable reports may also be
        // listed, hence the filter.
        assertEquals(listOf(200, names.sorted(), listOf("old a", "old b")), listOf(code, names, names.filter { it.startsWith("old") }))
        // The short bean has exactly these members, in this order.
        assertEquals(listOf("id", "name", "type", "own", "owner", "pinned"), list[0].fieldNames().asSequence().toList())
        // With no login the resource answers 401.
        assertEquals(401 to "You are not logged in", error("", null))
    }

    @Test
    fun `one report gives its parameters and its type's data bean, or its error`() {
        // The pointers name members of the reportData bean, or of the parameters.
        fun data(id: String, vararg pointers: String) = call("/$id?fields=reportData").second
                .texts("/state", "/parameters/projects/0", "/parameters/issuesQuery", *pointers.map { if (it.startsWith("/parameters")) it else "/reportData$it" }.toTypedArray())
        // The prefix every expectation shares: state READY, first project HIS and the issues query
        // built for it.
        fun ready(vararg values: String) = listOf("READY", "HIS", "project: HIS", *values)
        // Flat report: default presentation, first column History holding 4 issues.
        assertEquals(ready("DEFAULT", "History", "4"), data(make(XdIssuesPerProjectReport, "old flat"), "/parameters/presentation", "/xcolumns/0/name", "/xcolumns/0/size"))
        // Reopened distribution of State along Priority, sorted by name; first column Normal with
        // 1 issue.
        assertEquals(ready("Normal", "1"), data(make(XdReopenedDistributionReport, "old reopened") {
            customFieldPrototype = prototype("State"); xSortOrder = DISPLAY_NAME_ASC; xAxis.field = CustomFilterField(prototype("Priority")); range = week
        }, "/xcolumns/0/name", "/xcolumns/0/size"))
        // The counts sum to 0+1+1+0+1+0+1+0+0 = 4, matching total.
        assertEquals(ready("Open", "Minor", "4", "[[0,1,1],[0,1,0],[1,0,0]]"), data(make(XdMatrixReport, "old matrix") {
            xSortOrder = DISPLAY_NAME_ASC; ySortOrder = DISPLAY_NAME_ASC
            // x columns come from State and y columns from Priority, so the first x column is Open
            // and the third y column Minor.
            xReportAxis.customFieldPrototype = prototype("State"); yReportAxis.customFieldPrototype = prototype("Priority")
        }, "/xcolumns/0/name", "/ycolumns/2/name", "/total", "/counts"))
        // With an empty query, the parameters and the data each list the single series All, and
        // the one group History has value 4.
        assertEquals(ready("""["All"]""", """["All"]""", """[{"presentation":"History","values":[4]}]"""),
                data(make(XdElkaReport, "old elka") { all("") }, "/parameters/serieses", "/serieses", "/groups"))
        // Window size 1: the group at index 3 has 2 positive and 1 negative.
        assertEquals(ready("1", "${millis("2026-11-04")}", "2", "1"), data(make(XdResolutionTimeReport, "old interval") { range = week; windowSize = 1 },
                "/parameters/windowSize", "/groups/3/timestamp", "/groups/3/pos", "/groups/3/neg"))
        // The group at index 2 has 2 positive and 0 negative; the answered range ends one day
        // after the week's to.
        assertEquals(ready("${millis("2026-11-04")}", "2", "0", "${millis("2026-11-08")}"), data(make(XdFixRateReport, "old rate") { range = week },
                "/groups/2/timestamp", "/groups/2/positive", "/groups/2/negative", "/range/to"))
        // Grouped by work author: availablePerUser false, duration 1d, and the first group's first
        // line is issue HIS-4.
        assertEquals(ready("false", "work author", "1d", "Alice Smith (alice)", "HIS-4"), data(make(XdTimeReport, "old time") { range = week; anotherGroupBy = XdTimeReportGroupType.WORK_AUTHOR },
                "/parameters/availablePerUser", "/groupBy", "/duration", "/groups/0/name", "/groups/0/lines/0/issueId"))
        // An unknown id gives 404 with both the error and its description.
        assertEquals(404 to listOf("Not Found", "Report 9999-0 not found"), call("/9999-0?fields=reportData").let { (c, b) -> c to b.texts("/error", "/error_description") })
        // The query bogus fails, so the report ends in ERROR with a message naming the series, the
        // group and the query.
        assertEquals(listOf("ERROR", "CALCULATION_ERROR", "Query bogus for series All group History contains errors Unexpected 'bogus' in query: bogus"),
                call("/${make(XdElkaReport, "old error") { all("bogus") }}?fields=reportData").second.texts("/state", "/reportData/error", "/reportData/errorMessage"))
    }

    /**
     * The forced calculation is observed while workers are held, then after they are released.
     */
    @Test
    fun `recalculate schedules a forced calculation, oldData is asked for while calculating`() {
        val id = make(XdIssuesPerProjectReport, "old recalc")
        // Kept so the final check can prove a newer calculation happened.
        val calculated = report(id) { lastCalculated!! }
        // While workers are held the forced calculation cannot start, so the report still reads
        // READY with progress 0.
        val release = TestHost.holdWorkers()
        try {
            // Two slashes in the path make call send PUT.
            assertEquals(200, call("/$id/recalculate").first)
            assertEquals(listOf("READY", "0"), call("/$id").second.texts("/state", "/progress"))
            // The state is set directly so the oldData request sees a calculating report; its
            // reportData then comes back as JSON null.
            report(id) { state = XdReportState.CALCULATING }
            assertEquals(listOf("CALCULATING", "null"), call("/$id?fields=oldData").second.texts("/state", "/reportData"))
        } finally {
            // Released in finally so a failing assertion does not leave workers held.
            release.await()
        }
        // A fresh hold is taken and released at once before the recalculated state is read.
        TestHost.holdWorkers().await()
        assertEquals(XdReportState.READY to true, report(id) { state to (lastCalculated!! > calculated) })
        // alice cannot see hank's report, which has no visibleTo, so recalculating it is refused
        // with 403.
        assertEquals(403 to "You don t have premissions to view the requested report", error("/$id/recalculate", "alice"))
    }

    @Test
    fun `togglePinned flips the signed-in user's pin`() {
        // Visible to all users, so alice can read and pin it too.
        val id = make(XdIssuesPerProjectReport, "old pin") { visibleTo = xdAllUsersGroup }
        // The first toggle answers false, so a new report starts pinned for its owner; the next
        // gives true. alice's toggle gives true, so each user has their own pin.
        assertEquals(listOf("false", "true", "true"), listOf(call("/$id/togglePinned"), call("/$id/togglePinned"), call("/$id/togglePinned", "alice")).map { it.second["pinned"].asText() })
        // After the toggles both users read the report as pinned.
        assertEquals(listOf("true", "true"), listOf("hank", "alice").map { call("/$id", it).second["pinned"].asText() })
    }
}
