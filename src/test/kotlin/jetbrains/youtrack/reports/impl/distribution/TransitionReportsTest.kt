/*
 * Builds transition-distribution reports on the State field and posts them through create, then
 * reads each column's name and size as rows of strings. The members helper writes the shared tail
 * of the body: field id, sort order, x axis, range and any extra members. transition wraps that
 * tail in a report of the given type. refused posts the same body raw, so the HTTP code and
 * error_description of a rejected report can be compared. The cases cover counting moves in a
 * whole, a cut-off and a named range, the reopened and verified types, and both refusals.
 */
package jetbrains.youtrack.reports.impl.distribution

import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.youtrack.host.IssueFields
import jetbrains.youtrack.reports.TestHost
import jetbrains.youtrack.reports.ReportsRest.create
import jetbrains.youtrack.reports.ReportsRest.report
import jetbrains.youtrack.reports.ReportsRest.fixed
import jetbrains.youtrack.reports.ReportsRest.rows
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Transition reports made and read through /api/reports, over the DEMO and OPS history of 2026-11. */
class TransitionReportsTest {
    /**
     * A moving range of 3650 days in milliseconds, 3650 × 24 × 3600 × 1000 = 315,360,000,000, kept
     * a Long by the first factor; the ${'$'} escape writes a literal dollar sign so the JSON key
     * reads $type.
     */
    private val tenYears = """{"${'$'}type":"MovingTimeRange","size":${3650L * 24 * 3600 * 1000}}"""

    /**
     * The fragment starts with a comma so it can follow the members report already writes; the
     * field id is looked up as root, and [more] is appended unchanged, so a non-empty [more] must
     * start with its own comma.
     */
    private fun members(field: String, on: String, range: String, more: String) =
            ""","customField":{"id":"${TestHost.asUser("root") { prototype(field).xdId }}"},"xsortOrder":"DISPLAY_NAME_ASC","xaxis":${axis(on)},"range":$range$more"""

    /**
     * The field is always State; [on] sets the axis, Priority by default. Only each column's name
     * and size are requested, so rows gives pairs such as Normal and 1.
     */
    private fun transition(type: String, on: String = "Priority", range: String = tenYears, more: String = "") =
            create("root", report(type, members("State", on, range, more)), "columns(name,size)")["data"]["columns"].rows("name", "size")

    /**
     * Posts without going through create so that a rejected body can be read: it answers the
     * status code paired with error_description, and a reply without that member makes asText
     * throw on the missing node.
     */
    private fun refused(type: String, field: String) = TestHost.http("POST", "/api/reports", "root", report(type, members(field, "Priority", tenYears, "")))
            .let { (code, body) -> code to ObjectMapper().readTree(body)["error_description"].asText() }

    /**
     * Resolves each named State value as root and writes a JSON array with one id object per name,
     * in argument order; states("Open") gives a one-element array.
     */
    private fun states(vararg names: String) = TestHost.asUser("root") { names.joinToString(",", "[", "]") { """{"id":"${IssueFields.bundleElement(prototype("State"), it).xdId}"}""" } }

    @Test
    fun eventTransitionCountsTheIssuesMovedInTheRange() {
        val nov = fixed("2026-11-01", "2026-11-30")
        // With both source and target values, only moves from Open into Fixed count, and the
        // project axis gives one column per project with one issue each.
        assertEquals(listOf(listOf("Demo", "1"), listOf("Operations", "1")),
                transition("EventTransitionReport", "project", nov, ""","sourceValues":${states("Open")},"targetValues":${states("Fixed")}"""))
        // Into Fixed from any state, in DEMO, up to a time between the DEMO-2 (Normal) and DEMO-1 (Critical) moves.
        assertEquals(listOf(listOf("Normal", "1")), transition("EventTransitionReport", range = fixed("2026-11-01", "2026-11-04T16:00:00Z"),
                more = ""","targetValues":${states("Fixed")},"projects":${projects("DEMO")}"""))
        // A range relative to the day the test runs; the expected empty list depends on no Fixed
        // move falling on the day before.
        val yesterday = """{"${'$'}type":"NamedTimeRange","range":{"${'$'}type":"NamedRange","id":"YESTERDAY"}}"""
        assertEquals(emptyList<List<String>>(), transition("EventTransitionReport", range = yesterday, more = ""","targetValues":${states("Fixed")}"""))
    }

    @Test
    fun reopenedAndVerified() {
        // Both use the default Priority axis and the ten-year range, and neither body carries
        // source or target values.
        assertEquals(listOf(listOf("Normal", "1")), transition("ReopenedDistributionReport"))
        assertEquals(listOf(listOf("Critical", "1")), transition("VerifiedDistributionReport"))
    }

    @Test
    fun theFieldMustBeInEveryProjectAndAStateForReopened() {
        // Due Date is refused because it is not in every project, and Priority is refused for
        // Reopened because it is not a state field; both answers are compared as one list, so a
        // failure shows both messages.
        assertEquals(listOf(400 to "Transition field should be present for all projects", 400 to "Transition field should have type state"),
                listOf(refused("EventTransitionReport", "Due Date"), refused("ReopenedDistributionReport", "Priority")))
    }
}
