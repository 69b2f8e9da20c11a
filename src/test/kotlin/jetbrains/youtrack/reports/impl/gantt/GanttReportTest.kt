package jetbrains.youtrack.reports.impl.gantt

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.exodus.database.exceptions.UserConstraintValidationException
import jetbrains.exodus.entitystore.InMemoryEntityStore
import jetbrains.youtrack.host.HostData
import jetbrains.youtrack.host.IssueFields
import jetbrains.youtrack.host.millis
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.reports.TestHost
import jetbrains.youtrack.reports.impl.Calculated
import jetbrains.youtrack.reports.impl.calculate
import jetbrains.youtrack.reports.impl.issueId
import kotlinx.dnq.toXd
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class GanttReportTest {
    private fun gantt(query: String, init: XdGanttReport.() -> Unit = {}) = calculate("planner", XdGanttReport) { plan(query); init() }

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

    @Test
    fun infiniteCapacityPlacesSubtasksAfterTheirBlockersAndRollsUpTheParent() {
        val result = gantt("{Plan Case}: infinite")
        assertEquals(listOf(0f to 3f, 0f to 2f, 2f to 3f), result.times("PLAN-1", "PLAN-2", "PLAN-3"))
        assertEquals(3f, result.data!!.tasks.first().estimation)
        assertEquals(setOf(issueId("PLAN-2")), result.data!!.dependencies.single { it.key == issueId("PLAN-3") }.value)
    }

    @Test
    fun maxWorkInProgressFollowsTheFieldSortOrTheSavedSearchOrder() {
        val byPriority = gantt("{Plan Case}: wip") {
            capacityConfig = XdMaxWorkInProgressCapacityConfig.new {
                maxWorkInProgress = 1
                sortProperty = XdFieldSort.new { customFieldPrototype = IssueFields.prototype("Plan Priority"); desc = true }
            }
        }
        assertEquals(listOf(0f to 2f, 2f to 3f, 3f to 4f), byPriority.times("PLAN-5", "PLAN-6", "PLAN-4"))
        val byOrder = gantt("{Plan Case}: wip {saved search}: {Plan order}") {
            capacityConfig = XdMaxWorkInProgressCapacityConfig.new { maxWorkInProgress = 1; sortProperty = XdCustomOrderSort.new() }
        }
        assertEquals(listOf(0f to 1f, 1f to 2f, 2f to 4f), byOrder.times("PLAN-6", "PLAN-4", "PLAN-5"))
    }

    @Test
    fun assigneeBasedCapacityGivesEachAssigneeOneTaskAtATime() {
        val result = gantt("{Plan Case}: assignee") { capacityConfig.assigneeField = IssueFields.prototype("Plan Assignee") }
        val (first, second, other) = result.times("PLAN-7", "PLAN-8", "PLAN-9")
        assertEquals(0f to 1f, other)
        assertTrue(first.second <= second.first || second.second <= first.first)
        assertEquals(3f, maxOf(first.second, second.second))
    }

    @Test
    fun timeOptimizingStartsTheTaskWithTheLongestChainFirst() {
        val result = gantt("{Plan Case}: optimize") { capacityConfig = XdMaxWorkInProgressCapacityConfig.new { maxWorkInProgress = 1 } }
        assertEquals(listOf(0f to 1f, 1f to 3f, 3f to 4f), result.times("PLAN-11", "PLAN-12", "PLAN-10"))
    }

    @Test
    fun subtaskAndDependencyCyclesEndInCalculationErrors() {
        val subtasks = gantt("{issue id}: PLAN-13") { maxIssueTreeDepth = 5 }
        assertEquals("CALCULATION_ERROR", subtasks.error)
        assertEquals("The report cannot be calculated. Circular parent-child relationship detected: " +
                "PLAN-13 parent for PLAN-14 parent for PLAN-15 parent for PLAN-14", subtasks.message)
        val dependencies = gantt("{issue id}: PLAN-16")
        assertEquals("CALCULATION_ERROR", dependencies.error)
        assertEquals("The report cannot be calculated. Circular dependency detected. \n" +
                "* PLAN-17 depends on PLAN-18\n* PLAN-18 depends on PLAN-17\n", dependencies.message)
    }

    @Test
    fun flushRejectsWrongFieldTypesDepthAndUndirectedLinks() {
        fun rejected(init: XdGanttReport.() -> Unit) = assertThrows<UserConstraintValidationException> {
            TestHost.asUser("planner") { XdGanttReport.new { name = "Bad"; owner = HostData.user("planner"); plan(""); init() } }
        }.message
        assertEquals("Wrong estimation type", rejected { estimationField = IssueFields.prototype("Plan Priority") })
        assertEquals("Wrong spent time type", rejected { spentTimeField = IssueFields.prototype("Plan Assignee") })
        assertEquals("Issue tree depth can t be negative", rejected { maxIssueTreeDepth = 0 })
        assertEquals("Dependency link should be directed", rejected { dependencyLink = XdIssueLinkPrototype.find("Relates") })
    }

    @Test
    fun anAssigneeFieldThatBecomesMultiUserIsClearedFromCapacityConfigs() {
        val config = TestHost.asUser("planner") {
            val field = XdCustomFieldPrototype.new { name = "Plan Reviewer"; typeName = "user[1]" }
            XdGanttReport.new { name = "Reviews"; owner = HostData.user("planner"); plan(""); capacityConfig.assigneeField = field }.capacityConfig.entityId
        }
        TestHost.asUser("planner") { IssueFields.prototype("Plan Reviewer").typeName = "user[*]" }
        TestHost.await { TestHost.asUser("planner") { InMemoryEntityStore.entity(config)!!.toXd<XdCapacityConfig>().takeIf { it.assigneeField == null } } }
    }
}
