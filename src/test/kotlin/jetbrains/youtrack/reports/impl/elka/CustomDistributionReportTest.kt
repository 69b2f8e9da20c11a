/*
 * Checks custom distribution reports whose series and query groups are sent as nested JSON. create
 * posts the report and requests the computed data plus, through extra params, the settings with
 * their generated ids. A second POST to the report's own URL reuses those ids to keep one series
 * and one query and to send an empty project group list. The test then looks up the dropped
 * entities by id. A query the parser rejects is checked through the report's status, whose error
 * id and message name the query, series and group.
 */
package jetbrains.youtrack.reports.impl.elka

import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.reports.TestHost
import jetbrains.youtrack.reports.ReportsRest.create
import jetbrains.youtrack.reports.ReportsRest.report
import jetbrains.youtrack.reports.impl.distribution.projects
import jetbrains.youtrack.reports.ReportsRest.fixed
import jetbrains.youtrack.reports.ReportsRest.rows
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Custom distribution reports made, read and edited through /api/reports, over PLAN and EST. */
class CustomDistributionReportTest {
    /**
     * Ties a series name to a search text and an axis field given as a literal id such as created
     * or resolved; the query text is inserted unescaped, so it cannot hold a double quote.
     */
    private fun query(series: String, query: String, field: String) = """{"series":{"name":"$series"},"query":"$query","axis":{"field":{"id":"$field"}}}"""
    /**
     * Settings fields, covering every id the edit step reads back: series, the default group with
     * its queries, and project groups.
     */
    private val settings = "series(id,name),defaultGroup(id,queries(id,query,series(name))),projectGroups(id,presentation)"

    @Test
    fun countsIssuesPerSeriesInTheDefaultAndTheProjectGroupsAndKeepsEdits() {
        // The default group covers PLAN and EST, while the EST project group overrides it with its
        // own name and queries, its Resolved query empty; trim strips the brackets from
        // projects("EST") so a single object remains.
        val created = create("planner", report("ElkaReport", ""","projects":${projects("PLAN", "EST")},"range":${fixed("2026-01-01", "2026-01-31")},
            "series":[{"name":"Critical"},{"name":"Resolved"}],
            "defaultGroup":{"queries":[${query("Critical", "{Plan Priority}: Critical", "created")},${query("Resolved", "#Resolved", "resolved")}]},
            "projectGroups":[{"project":${projects("EST").trim('[', ']')},"presentation":"Estimates team",
                "queries":[${query("Critical", "{Plan Priority}: Critical #Unresolved", "created")},${query("Resolved", "", "resolved")}]}]"""),
                "series,groups(presentation,values)", ",$settings")
        assertEquals(listOf("Critical", "Resolved"), created["data"]["series"].map { it.asText() })
        // values/0 and values/1 follow series order: the default group is shown as Planning with 1
        // Critical and 0 Resolved, and the EST group has 1 and 1.
        assertEquals(listOf(listOf("Planning", "1", "0"), listOf("Estimates team", "1", "1")), created["data"]["groups"].rows("presentation", "values/0", "values/1"))

        // The kept series and query are found by id and changed, the others dropped; the dropped query and group are deleted.
        val (series, group) = created["series"][0]["id"].asText() to created["defaultGroup"]
        // Keeps only the first series under a new name and the first default query with a new
        // text, and sends projectGroups empty.
        val (code, body) = TestHost.http("POST", "/api/reports/${created["id"].asText()}?fields=$settings", "planner", """{"series":[{"id":"$series","name":"Urgent"}],
            "defaultGroup":{"id":"${group["id"].asText()}","queries":[{"id":"${group["queries"][0]["id"].asText()}","query":"#Unresolved"}]},"projectGroups":[]}""")
        // The body is given as the failure message, so an error status shows the server's reply.
        assertEquals(200, code, body)
        val edited = ObjectMapper().readTree(body)
        assertEquals(listOf(listOf(series, "Urgent")), edited["series"].rows("id", "name"))
        // The kept query reads its series through the renamed series, so series/name is Urgent.
        assertEquals(listOf(listOf("#Unresolved", "Urgent")), edited["defaultGroup"]["queries"].rows("query", "series/name"))
        assertEquals(0, edited["projectGroups"].size())
        TestHost.asUser("root") {
            // Ids are taken from the created reply, since the edited one no longer lists the
            // dropped query or project group; both lookups must come back null.
            assertEquals(listOf(null, null), listOf(group["queries"][1]["id"], created["projectGroups"][0]["id"]).map { XodusDatabase.entityById(it.asText()) })
        }
    }

    @Test
    fun aGroupQueryTheParserRejectsIsACalculationErrorNamingQuerySeriesAndGroup() {
        // The query text bogus is not valid search syntax, and the failure is read from the status
        // member of the answer rather than from the data.
        val status = create("planner", report("ElkaReport", ""","projects":${projects("PLAN")},"series":[{"name":"Critical"}],"defaultGroup":{"queries":[${query("Critical", "bogus", "created")}]}"""),
                "series")["status"]
        // The message names the query, its series and the default group's presentation, Planning,
        // and then repeats the parser's own text.
        assertEquals(listOf("CALCULATION_ERROR", "Query bogus for series Critical group Planning contains errors Unexpected 'bogus' in query: bogus"),
                listOf(status["error"]["id"].asText(), status["errorMessage"].asText()))
    }
}
