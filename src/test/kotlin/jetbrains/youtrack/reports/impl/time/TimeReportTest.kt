/*
 * Checks time reports over the November work items on HIS, posted through HistoryRest.create with
 * one shared field list. The line and perUser options go in as extra parameters of the form
 * &name=value. lines flattens each group into its name and, per line, the name, description and
 * duration presentation. The cases group by work type, by a Priority field with author and work
 * type filters, and by author or by author and date. Totals are compared in minutes or as
 * presentation strings.
 */
package jetbrains.youtrack.reports.impl.time

import jetbrains.youtrack.host.HostData
import jetbrains.youtrack.host.IssueFields
import jetbrains.youtrack.reports.TestHost
import jetbrains.youtrack.reports.impl.history.HistoryRest.create
import jetbrains.youtrack.reports.ReportsRest.fixed
import jetbrains.youtrack.timetracking.persistence.XdWorkItemType
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.first
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Time reports over the work items logged on the HIS issues in November 2026. */
class TimeReportTest {
    private val november = fixed("2026-11-01", "2026-11-30")
    /**
     * Totals, groups and, for each line, its durations split by work type.
     */
    private val fields = "line,duration,estimation,groups(name,duration,estimation,lines(name,description,duration,estimation,typeDurations(workType,duration)))"

    /**
     * Reads groups from the node it is called on, so it must be given the data node.
     */
    private fun com.fasterxml.jackson.databind.JsonNode.lines() = this["groups"].map { g ->
        g["name"].asText() to g["lines"].map { listOf(it["name"].asText(), it["description"].asText(), it["duration"]["presentation"].asText()) } }

    @Test
    fun `work items in the range are grouped, filtered and regrouped by line when read`() {
        // Groups work items by their work type.
        val byType = ""","grouping":{"${'$'}type":"WorkItemBasedGrouping","field":{"${'$'}type":"GroupByTypes","id":"WORK_TYPE"}}"""
        val issues = create("TimeReport", november, byType, fields)["data"]
        // The line defaults to issue, and the total 390 + 90 = 480 minutes of the two groups shows
        // as 1d.
        assertEquals(listOf("issue", "1d", "1d 4h"), listOf(issues["line"].asText(), issues["duration"]["presentation"].asText(), issues["estimation"]["presentation"].asText()))
        assertEquals(listOf(listOf("Development", "390", "0"), listOf("Testing", "90", "0")),
                issues["groups"].map { g -> listOf(g["name"].asText(), g["duration"]["minutes"].asText(), g["estimation"]["minutes"].asText()) })
        // Lines are issues within each group: Development is 300 + 90 minutes and Testing 30 + 60.
        assertEquals(listOf("Development" to listOf(listOf("HIS-1", "Login fails", "5h"), listOf("HIS-2", "Slow search", "1h 30m")),
                "Testing" to listOf(listOf("HIS-4", "Disk full", "30m"), listOf("HIS-1", "Login fails", "1h"))), issues.lines())
        // With perUser=true, lines are authors whose name reads as null and whose description
        // holds the full name; Alice's Testing time is the same 90 minutes.
        assertEquals(listOf("Development" to listOf(listOf("null", "Alice Smith", "1h 30m"), listOf("null", "Hank Hollis", "5h")),
                "Testing" to listOf(listOf("null", "Alice Smith", "1h 30m"))), create("TimeReport", november, byType, fields, "&perUser=true")["data"].lines())

        // Ids for grouping by Priority, for the author alice and for the Testing work type,
        // resolved as hank.
        val (priority, alice, testing) = TestHost.asUser("hank") {
            Triple(IssueFields.prototype("Priority").xdId, HostData.user("alice").xdId, XdWorkItemType.filter { it.name eq "Testing" }.first().xdId)
        }
        // Keeps alice's Testing items only, grouped by Priority, and line=project turns each line
        // into a project.
        val aliceTesting = create("TimeReport", november, ""","grouping":{"${'$'}type":"FieldBasedGrouping","field":{"${'$'}type":"FilterField","id":"$priority"}},""" +
                """"authors":[{"id":"$alice"}],"workTypes":[{"id":"$testing"}]""", fields, "&line=project")["data"]
        assertEquals(listOf(listOf("Critical", "60", "480"), listOf("Normal", "30", "0")),
                aliceTesting["groups"].map { g -> listOf(g["name"].asText(), g["duration"]["minutes"].asText(), g["estimation"]["minutes"].asText()) })
        // With line=project, the line's name is the project key and its description the project
        // name.
        assertEquals(listOf("project", "HIS", "History"), aliceTesting["groups"][0]["lines"][0].let { listOf(aliceTesting["line"].asText(), it["name"].asText(), it["description"].asText()) })
        // typeDurations splits a line's time by work type, and the filter leaves only Testing.
        assertEquals(listOf(listOf("Testing", "60")), aliceTesting["groups"][0]["lines"][0]["typeDurations"].map { listOf(it["workType"].asText(), it["duration"]["minutes"].asText()) })
    }

    @Test
    fun `work items narrowed by the query are grouped by author, or by author and date`() {
        // A local helper that groups by [by], appends [more] and always asks for perUser lines.
        fun grouped(by: String, more: String = "") = create("TimeReport", november,
                ""","grouping":{"${'$'}type":"WorkItemBasedGrouping","field":{"${'$'}type":"GroupByTypes","id":"$by"}}$more""", fields, "&perUser=true")["data"]
        // The query keeps Critical issues only, so only HIS-1 work remains: 60 + 300 = 360
        // minutes.
        val authors = grouped("WORK_AUTHOR", ""","query":"Priority: Critical"""")
        assertEquals(listOf("issue", "360"), listOf(authors["line"].asText(), authors["duration"]["minutes"].asText()))
        // Author groups are named by full name and login in parentheses.
        assertEquals(listOf("Alice Smith (alice)" to listOf(listOf("HIS-1", "Login fails", "1h")), "Hank Hollis (hank)" to listOf(listOf("HIS-1", "Login fails", "5h"))), authors.lines())
        // By author and date, each group name adds the day, ordered by author and then by date.
        assertEquals(listOf("Alice Smith (alice) 2026-11-04", "Alice Smith (alice) 2026-11-05", "Hank Hollis (hank) 2026-11-03", "Hank Hollis (hank) 2026-11-04"),
                grouped("WORK_AUTHOR_AND_DATE")["groups"].map { it["name"].asText() })
    }
}
