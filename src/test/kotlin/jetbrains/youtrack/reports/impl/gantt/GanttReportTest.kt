/*
 * Runs Gantt reports in two ways. gantt builds an XdGanttReport entity through calculate, applying
 * plan and then a per-test init block, and reads the typed Calculated result. json writes
 * equivalent settings as a REST body for ReportsRest.create and raw HTTP calls. times pairs each
 * issue's task start and end. The cases cover infinite capacity, one task at a time sorted by a
 * field or a custom order, assignee capacity, time optimizing, cycle and missing-link errors,
 * creation-time validation, and clearing an assignee field once it turns multi-user.
 */
package jetbrains.youtrack.reports.impl.gantt

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import com.fasterxml.jackson.databind.JsonNode
import jetbrains.exodus.entitystore.InMemoryEntityStore
import jetbrains.youtrack.host.HostData
import jetbrains.youtrack.host.IssueFields
import jetbrains.youtrack.host.millis
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.reports.ReportsRest
import jetbrains.youtrack.reports.TestHost
import jetbrains.youtrack.reports.impl.Calculated
import jetbrains.youtrack.reports.impl.calculate
import jetbrains.youtrack.reports.impl.issueId
import kotlinx.dnq.toXd
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.time.Instant

class GanttReportTest {
    /**
     * init runs after plan, so a test can override any shared setting, such as the tree depth or
     * the aggregation link.
     */
    private fun gantt(query: String, init: XdGanttReport.() -> Unit = {}) = calculate("planner", XdGanttReport) { plan(query); init() }

    /**
     * Shared settings: PLAN only, Plan Estimate for estimation, outward aggregation and dependency
     * links, tree depth 2, and a start on Monday.
     */
    private fun XdGanttReport.plan(query: String) {
        this.query = query
        projects.add(HostData.project("PLAN"))
        estimationField = IssueFields.prototype("Plan Estimate")
        aggregationLinkOutward = true
        dependencyLinkOutward = true
        maxIssueTreeDepth = 2
        from = millis("2026-01-05")
    }

    /** Start and end in work days by issue. */
    private fun Calculated<GanttReportDataJson>.times(vararg issues: String) =
            data!!.tasks.associateBy { it.id }.let { tasks -> issues.map { tasks.getValue(issueId(it)).let { t -> t.start to t.end } } }

    private fun id(field: String) = TestHost.asUser("planner") { IssueFields.prototype(field).xdId }
    /**
     * Lazy, so the lookup as planner runs on first use inside a test instead of when the class is
     * built.
     */
    private val plan by lazy { TestHost.asUser("planner") { HostData.project("PLAN").xdId } }

    /** A Gantt report over PLAN from Thursday 2026-01-08 as JSON, with [more] members. */
    private fun json(more: String) = """{"${'$'}type":"GanttReport","name":"Plan","projects":[{"id":"$plan"}],"estimationField":{"id":"${id("Plan Estimate")}"},""" +
            """"aggregationLinkOutward":true,"dependencyLinkOutward":true,"maxIssueTreeDepth":2,"from":${millis("2026-01-08")}$more}"""

    @Test
    fun infiniteCapacityLaysTheTreeAndItsDependenciesOnWorkDaysInTheChosenUnits() {
        // Estimation is read from Plan Points in hours and spent time from Plan Effort in days;
        // the requested fields include both ends, the minute figures and the link targets.
        val report = ReportsRest.create("planner", json(""","query":"{Plan Case}: infinite","estimationField":{"id":"${id("Plan Points")}"},"estimationTimeUnit":{"id":"HOUR"},""" +
                """"spentTimeField":{"id":"${id("Plan Effort")}"},"spentTimeTimeUnit":{"id":"DAY"}"""), "tasks(issue(issueId),start,estimationEnd,spentTimeEnd," +
                "estimationMinutes,spentTimeMinutes,remainingEffortMinutes,dependencies(target(issue(issueId))),aggregations(target(issue(issueId))))")
        // Formats epoch milliseconds as month-day and hour-minute: 2026-01-08T00:00:00Z becomes
        // 01-08T00:00 through substring(5, 16), and a JSON null becomes a dash.
        fun JsonNode.day() = if (isNull) "-" else Instant.ofEpochMilli(asLong()).toString().substring(5, 16)
        // Issue keys at the far end of each dependency or aggregation link.
        fun JsonNode.ids() = map { it["target"]["issue"]["issueId"].asText() }
        // 16 hours and 8 hours of estimation from Thursday: Thursday and Friday, then Monday after the weekend; half a day spent.
        assertEquals(listOf("PLAN-1 01-08T00:00 01-13T00:00 - 1440 240 1200 [] [PLAN-3, PLAN-2]", "PLAN-2 01-08T00:00 01-10T00:00 01-08T12:00 960 240 null [PLAN-3] []",
                "PLAN-3 01-12T00:00 01-13T00:00 01-12T00:00 480 0 null [] []"), report["data"]["tasks"].map { t ->
            "${t["issue"]["issueId"].asText()} ${t["start"].day()} ${t["estimationEnd"].day()} ${t["spentTimeEnd"].day()} ${t["estimationMinutes"]} " +
                    "${t["spentTimeMinutes"]} ${t["remainingEffortMinutes"]} ${t["dependencies"].ids()} ${t["aggregations"].ids()}"
        })
        // Deleting the report leaves the fields and link types it names.
        assertEquals(204, TestHost.http("DELETE", "/api/reports/${report["id"].asText()}", "planner").first)
        // Each find uses !!, so a link type that is gone throws here; the prototype lookups make
        // the same check on the three fields.
        TestHost.asUser("planner") { listOf("Plan Points", "Plan Effort", "Plan Estimate").forEach { IssueFields.prototype(it) }; XdIssueLinkPrototype.find("Subtask")!!; XdIssueLinkPrototype.find("Depend")!! }
    }

    @Test
    fun maxWorkInProgressFollowsTheFieldSortOrTheSavedSearchOrder() {
        // Deletes the default capacity config before replacing it with one task at a time, sorted
        // by Plan Priority descending.
        val byPriority = gantt("{Plan Case}: wip") {
            capacityConfig.delete()
            capacityConfig = XdMaxWorkInProgressCapacityConfig.new {
                maxWorkInProgress = 1
                sortProperty = XdFieldSort.new { customFieldPrototype = IssueFields.prototype("Plan Priority"); desc = true }
            }
        }
        // With one task at a time, each starts where the previous ends: PLAN-5 takes days 0 to 2,
        // then PLAN-6 and PLAN-4 follow.
        assertEquals(listOf(0f to 2f, 2f to 3f, 3f to 4f), byPriority.times("PLAN-5", "PLAN-6", "PLAN-4"))
        // The query adds a saved search, and XdCustomOrderSort orders the tasks by it, giving
        // PLAN-6, PLAN-4 and PLAN-5 instead.
        val byOrder = gantt("{Plan Case}: wip {saved search}: {Plan order}") {
            capacityConfig.delete()
            capacityConfig = XdMaxWorkInProgressCapacityConfig.new { maxWorkInProgress = 1; sortProperty = XdCustomOrderSort.new() }
        }
        assertEquals(listOf(0f to 1f, 1f to 2f, 2f to 4f), byOrder.times("PLAN-6", "PLAN-4", "PLAN-5"))
    }

    @Test
    fun assigneeBasedCapacityGivesEachAssigneeOneTaskAtATimeFromItsStartDate() {
        // Keeps the default capacity config and sets its assignee field in place, and start dates
        // come from Plan Start.
        val result = gantt("{Plan Case}: assignee") { capacityConfig.assigneeField = IssueFields.prototype("Plan Assignee"); startDateField = IssueFields.prototype("Plan Start") }
        val (first, second, other) = result.times("PLAN-7", "PLAN-8", "PLAN-9")
        // Dan's task waits for its start date, Wednesday.
        assertEquals(2f to 3f, other)
        // The order of PLAN-7 and PLAN-8 is left open; the test only checks that they do not
        // overlap and that the later one ends at day 3.
        assertTrue(first.second <= second.first || second.second <= first.first)
        assertEquals(3f, maxOf(first.second, second.second))
    }

    @Test
    fun timeOptimizingStartsTheTaskWithTheLongestChainFirst() {
        // Only maxWorkInProgress is set, so the order comes from the optimizer: PLAN-11 first,
        // then PLAN-12 and PLAN-10.
        val result = gantt("{Plan Case}: optimize") { capacityConfig.delete(); capacityConfig = XdMaxWorkInProgressCapacityConfig.new { maxWorkInProgress = 1 } }
        assertEquals(listOf(0f to 1f, 1f to 3f, 3f to 4f), result.times("PLAN-11", "PLAN-12", "PLAN-10"))
    }

    @Test
    fun cyclesAndAMissingAggregationLinkEndInCalculationErrors() {
        // At the default depth 2 the tree stops at PLAN-14, so the loop back through PLAN-15 is
        // not reached; depth 5 reaches it.
        assertEquals(listOf(issueId("PLAN-13"), issueId("PLAN-14")), gantt("{issue id}: PLAN-13").data!!.tasks.map { it.id })
        val subtasks = gantt("{issue id}: PLAN-13") { maxIssueTreeDepth = 5 }
        assertEquals("CALCULATION_ERROR", subtasks.error)
        assertEquals("The report cannot be calculated. Circular parent-child relationship detected: " +
                "PLAN-13 parent for PLAN-14 parent for PLAN-15 parent for PLAN-14", subtasks.message)
        // PLAN-17 and PLAN-18 depend on each other, and the message lists each edge on its own
        // starred line after a space and newline.
        val dependencies = gantt("{issue id}: PLAN-16")
        assertEquals("CALCULATION_ERROR", dependencies.error)
        assertEquals("The report cannot be calculated. Circular dependency detected. \n" +
                "* PLAN-17 depends on PLAN-18\n* PLAN-18 depends on PLAN-17\n", dependencies.message)
        // Only the message is checked for the cleared aggregation link, not the error id.
        assertEquals("Please select an aggregation link type.", gantt("") { aggregationLink = null }.message)
    }

    @Test
    fun creationRejectsMissingOrWrongFieldsDepthUndirectedLinksAndNoWorkInProgress() {
        // Relates serves as an undirected link type and EST as a project without the Plan Case
        // field.
        val (relates, est) = TestHost.asUser("planner") { XdIssueLinkPrototype.find("Relates")!!.xdId to HostData.project("EST").xdId }
        // Opens a fields-based work schedule object, and each entry that uses it closes it with
        // its own brace.
        val schedule = """"workScheduleConfig":{"${'$'}type":"FieldsBasedWorkScheduleConfig","""
        // Each expected message is paired with one bad member, which json adds after a comma to an
        // otherwise valid body, so each request carries one fault.
        mapOf("Estimation field should be present for all projects" to """"projects":[{"id":"$plan"},{"id":"$est"}],"estimationField":{"id":"${id("Plan Case")}"}""",
                "Wrong estimation type" to """"estimationField":{"id":"${id("Plan Priority")}"}""", "Wrong spent time type" to """"spentTimeField":{"id":"${id("Plan Assignee")}"}""",
                "Issue tree depth can t be negative" to """"maxIssueTreeDepth":0""", "Dependency link should be directed" to """"dependencyLink":{"id":"$relates"}""",
                "Max work in progress can t be less then zero" to """"capacityConfig":{"${'$'}type":"MaxWorkInProgressCapacityConfig","maxWorkInProgress":0}""",
                "Start date field should have type date" to """$schedule"startDateField":{"id":"${id("Plan Points")}"}}""",
                "Due date field should have type date" to """$schedule"dueDateField":{"id":"${id("Plan Points")}"}}""").forEach { (message, bad) ->
            val (code, body) = TestHost.http("POST", "/api/reports?fields=id", "planner", json(",$bad"))
            // The message is matched as a substring of the reply, and the code and body go into
            // the failure text.
            assertTrue(code == 400 && message in body, "$message: $code $body")
        }
    }

    @Test
    fun anAssigneeFieldThatBecomesMultiUserIsClearedFromCapacityConfigs() {
        val config = TestHost.asUser("planner") {
            val field = XdCustomFieldPrototype.new { name = "Plan Reviewer"; typeName = "user[1]" }
            // Created directly as an entity with a single-user field as assignee; only the
            // capacity config's entity id leaves the block, so the config can be reloaded later.
            XdGanttReport.new { name = "Reviews"; owner = HostData.user("planner"); plan(""); capacityConfig.assigneeField = field }.capacityConfig.entityId
        }
        TestHost.asUser("planner") { IssueFields.prototype("Plan Reviewer").typeName = "user[*]" }
        // The config is reloaded by id on each call, and takeIf yields null until its
        // assigneeField has been cleared after the type change to user[*].
        TestHost.await { TestHost.asUser("planner") { InMemoryEntityStore.entity(config)!!.toXd<XdCapacityConfig>().takeIf { it.assigneeField == null } } }
    }
}
