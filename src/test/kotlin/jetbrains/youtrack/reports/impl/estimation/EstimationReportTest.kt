/*
 * Creates estimation reports for project EST through ReportsRest.create, choosing the estimation
 * field and an optional grouping member. summary flattens each reply into lists of strings, so
 * each case is checked in one comparison. The same four issues are grouped by a priority field, by
 * an agile board and by reporter. A field of another type is checked to end in an INTERNAL status
 * error.
 */
package jetbrains.youtrack.reports.impl.estimation

import com.fasterxml.jackson.databind.JsonNode
import jetbrains.youtrack.agile.XdBoard
import jetbrains.youtrack.host.HostData
import jetbrains.youtrack.host.IssueFields
import jetbrains.youtrack.reports.ReportsRest
import jetbrains.youtrack.reports.TestHost
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.first
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Estimation reports over the EST issues, made and read through /api/reports. */
class EstimationReportTest {
    /**
     * The project and field ids are resolved as planner and spliced into the body, and [grouping]
     * must start with a comma when given. Only presentation strings are requested, so sums are
     * compared as they are shown.
     */
    private fun estimation(field: String, grouping: String = "") = TestHost.asUser("planner") { HostData.project("EST").xdId to IssueFields.prototype(field).xdId }.let { (est, f) ->
        ReportsRest.create("planner", """{"${'$'}type":"EstimationReport","name":"Estimates","projects":[{"id":"$est"}],"estimationField":{"id":"$f"}$grouping}""",
                "itemsEstimationSum(presentation),groupsEstimationSum(presentation),groups(name,estimation(presentation),issueItems(issueId,estimation(presentation)))")
    }

    /** Group name, its sum and its issues with their estimations, as shown; then the items' and the groups' sums. */
    private fun JsonNode.summary() = this["data"].let { d ->
        d["groups"].map { g -> listOf(g["name"].asText(), g["estimation"]["presentation"].asText()) + g["issueItems"].map { "${it["issueId"].asText()} ${it["estimation"]["presentation"].asText()}" } } +
                listOf(listOf(d["itemsEstimationSum"]["presentation"].asText(), d["groupsEstimationSum"]["presentation"].asText()))
    }

    @Test
    fun sumsEstimationsPerGroupAndOverall() {
        val priority = TestHost.asUser("planner") { IssueFields.prototype("Plan Priority").xdId }
        // Critical sums 1h + 2h = 3h and Low holds 30m; an issue without a priority gets its own
        // No priority group at 0m. Items and groups both total 3h 30m.
        assertEquals(listOf(listOf("Critical", "3h", "EST-1 1h", "EST-3 2h"), listOf("Low", "30m", "EST-2 30m"), listOf("No priority", "0m", "EST-4 0m"), listOf("3h 30m", "3h 30m")),
                estimation("Plan Estimate", ""","grouping":{"id":"$priority"}""").summary())
        // Grouping by a board id: issues not in Sprint 1 land in a group named by the raw
        // EstimationReportNoGroupByValue key plus the board name. Sprint 1 sums 3 + 2 = 5, the
        // other group 5 + 0 = 5, for 10 in all.
        val board = TestHost.asUser("planner") { XdBoard.filter { it.name eq "Plan Board" }.first().xdId }
        assertEquals(listOf(listOf("Sprint 1", "5", "EST-1 3", "EST-2 2"), listOf("EstimationReportNoGroupByValue: Plan Board", "5", "EST-3 5", "EST-4 0"), listOf("10", "10")),
                estimation("Plan Points", ""","grouping":{"id":"$board"}""").summary())
        // reporter is passed as a literal id rather than a looked-up field, and these sums show as
        // decimals: 0.25 + 2 = 2.25, 1.5 + 0 = 1.5, total 3.75.
        assertEquals(listOf(listOf("Dan Dev", "2.25", "EST-2 0.25", "EST-3 2"), listOf("Paula Planner", "1.5", "EST-1 1.5", "EST-4 0"), listOf("3.75", "3.75")),
                estimation("Plan Effort", ""","grouping":{"id":"reporter"}""").summary())
    }

    @Test
    fun anEstimationFieldOfAnotherTypeIsAnInternalError() {
        // No grouping is sent; a priority field used as the estimation field gives a status error
        // with id INTERNAL rather than a refused request.
        assertEquals("INTERNAL", estimation("Plan Priority")["status"]["error"]["id"].asText())
    }
}
