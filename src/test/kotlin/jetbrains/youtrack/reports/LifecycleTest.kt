/*
 * Tests the module's lifecycle: the reaction to a deleted agile board, the report job worker pool
 * and the calculation timeout, the usage statistics the module supplies, and the migrations run at
 * start. Test data is created in TestHost.asUser blocks and reloaded by entity id in later blocks,
 * so the assertions see the state after each block's changes. The statistics test removes what it
 * creates in a finally block.
 */
package jetbrains.youtrack.reports

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.refactoring.RefactoringList
import jetbrains.charisma.statistics.StatisticsCommonParamsProvider
import jetbrains.exodus.core.execution.Job
import jetbrains.exodus.core.execution.JobProcessor
import jetbrains.exodus.entitystore.InMemoryEntityStore
import jetbrains.youtrack.agile.XdBoard
import jetbrains.youtrack.host.HostData
import jetbrains.youtrack.host.IssueFields
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.reports.impl.XdMovingTimeRange
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.XdReportAxis
import jetbrains.youtrack.reports.impl.calculate
import jetbrains.youtrack.reports.impl.distribution.flat.XdFlatDistributionReport
import jetbrains.youtrack.reports.impl.distribution.matrix.XdIssueReportSortOrder
import jetbrains.youtrack.reports.impl.distribution.matrix.XdMatrixReport
import jetbrains.youtrack.reports.impl.distribution.transition.XdEventTransitionReport
import jetbrains.youtrack.reports.impl.estimation.XdEstimationReport
import jetbrains.youtrack.reports.impl.gantt.XdFieldSort
import jetbrains.youtrack.reports.impl.gantt.XdGanttReport
import jetbrains.youtrack.reports.impl.gantt.XdMaxWorkInProgressCapacityConfig
import jetbrains.youtrack.reports.impl.history.rate.XdFixRateReport
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** Start, board links, usage statistics and migrations. */
class LifecycleTest {
    @Test
    fun `deleting a board clears report axes and field sorts and deletes the estimation reports grouped by it`() {
        val ids = TestHost.asUser("root") {
            val board = XdBoard.new { name = "Doomed" }
            // The board link is set on the raw entity under the name board, the same name the
            // assertions read back.
            val axis = XdReportAxis.new { predefinedFieldPresentation = "project"; entity.setLink("board", board.entity) }
            val sort = XdFieldSort.new { entity.setLink("board", board.entity) }
            val effort = XdCustomFieldPrototype.new { name = "Board Effort"; typeName = "period" }
            // a sort property belongs to the capacity config of a Gantt chart
            XdGanttReport.new {
                name = "sorted by board"; owner = HostData.user("root"); estimationField = effort
                // The capacity config the Gantt chart starts with is deleted and replaced by one
                // holding the sort, so a report refers to the sort.
                capacityConfig.delete(); capacityConfig = XdMaxWorkInProgressCapacityConfig.new { maxWorkInProgress = 1; sortProperty = sort }
            }
            val estimation = XdEstimationReport.new {
                name = "by board"; owner = HostData.user("root")
                estimationField = effort
                entity.setLink(XdEstimationReport.GROUP_BY_BOARD_LINK, board.entity)
            }
            listOf(board, axis, sort, estimation).map { it.entityId }
        }
        // ids[0] is the board. It is deleted in a block of its own, so the next block sees what
        // the deletion handlers did.
        TestHost.asUser("root") { InMemoryEntityStore.entity(ids[0])!!.delete() }
        TestHost.asUser("root") {
            // The axis and the sort remain but lose their board link. The estimation report
            // grouped by the board is deleted.
            assertEquals(listOf(null, null), ids.subList(1, 3).map { InMemoryEntityStore.entity(it)!!.getLink("board") })
            assertNull(InMemoryEntityStore.entity(ids[3]))
        }
    }

    @Test
    fun `the worker pool runs jobs on its threads from the start of its context to its end, and a calculation past the timeout ends TOO_LONG`() {
        // A separate context holding only the processor, so closing it stops this pool and leaves
        // the shared test host alone.
        val context = AnnotationConfigApplicationContext(ReportJobProcessor::class.java)
        val pool = context.getBean("reportJobProcessor") as JobProcessor
        // Queues a job that completes the future with the name of the thread that ran it.
        fun thread() = CompletableFuture<String>().also { f ->
            pool.queue(object : Job() { override fun execute() { f.complete(Thread.currentThread().name) } })
        }
        // The first job runs on a thread named after the processor with the suffix 1.
        assertEquals("ReportJobProcessor-1", thread().get(10, TimeUnit.SECONDS))
        context.close()
        // After close, the queued job never runs, so the future is completed with null at the
        // half-second timeout.
        assertNull(thread().completeOnTimeout(null, 500, TimeUnit.MILLISECONDS).get())

        // With a negative timeout, this calculation ends with error TOO_LONG. The property is
        // cleared in finally, so later calculations use the default again.
        System.setProperty("jetbains.youtrack.reportCancellingPolicyTimeout", "-1")
        try {
            assertEquals("TOO_LONG", calculate("root", XdFixRateReport) { range = XdMovingTimeRange.new { size = 1000 } }.error)
        } finally {
            System.clearProperty("jetbains.youtrack.reportCancellingPolicyTimeout")
        }
    }

    @Test
    fun `usage statistics count shared and aggregated reports and the presentations of matrix, flat and transition reports`() {
        // The integer parameters of the single statistics provider. The test compares differences
        // from the earlier values, so reports left by other tests do not matter.
        fun stats() = TestHost.context.getBeansOfType(StatisticsCommonParamsProvider::class.java).values.single().intParams
        val before = stats()
        val ids = TestHost.asUser("root") {
            val root = HostData.user("root")
            val asc = XdIssueReportSortOrder.COUNT_INDEX_ASC
            fun matrix(p: Int) = XdMatrixReport.new { name = "stats"; owner = root; presentation = p; xSortOrder = asc; ySortOrder = asc; listOf(xReportAxis, yReportAxis).forEach { it.predefinedFieldPresentation = "project" } }
            fun flat(p: Int) = XdFlatDistributionReport.new { name = "stats"; owner = root; presentation = p; xSortOrder = asc; xReportAxis!!.predefinedFieldPresentation = "project" }
            fun transition(p: Int) = XdEventTransitionReport.new {
                name = "stats"; owner = root; presentation = p; xSortOrder = asc; customFieldPrototype = IssueFields.prototype("State")
                range = XdMovingTimeRange.new { size = 1 }; xAxis.predefinedFieldPresentation = "project"
            }
            // Seven reports: six distribution reports with presentation 1 or 0, one of them
            // hidden, and a fix rate report with a query that is visible to a group.
            listOf(matrix(1), matrix(0), flat(1), flat(1).apply { hidden = true }, transition(1), transition(0),
                    XdFixRateReport.new { name = "stats"; owner = root; range = XdMovingTimeRange.new { size = 1 }; visibleTo = HostData.group("developers"); query = "Type: Bug" })
                    .map { it.entityId }
        }
        try {
            val after = stats()
            // Per-key differences from before. before[k]!! needs each key to exist beforehand, and
            // map equality means the provider must return exactly these five keys.
            assertEquals(mapOf("shared" to 1, "agg" to 1, "presentationMatrix" to 1, "presentationPie" to 2, "presentationBar" to 2), after.mapValues { (k, v) -> v - before[k]!! })
        } finally {
            // Uses ?. so that an entity already gone does not stop the cleanup.
            TestHost.asUser("root") { ids.forEach { InMemoryEntityStore.entity(it)?.delete() } }
        }
    }

    @Test
    fun `the refactorings ran in order at the start, each marked applied, and migrated the stored reports`() = TestHost.asUser("root") {
        // The applied refactorings, filtered to this module's names, must equal the list itself,
        // so each one was recorded as applied and in list order.
        val names = TestHost.context.getBean("reportsRefactoringsList", RefactoringList::class.java).getRefactorings().map { it.getName() }
        assertEquals(names, XdApplicationMetaData.instance.appliedRefactorings.filter { it in names })
        // No entities of the legacy types remain, and every ReportPin still links to a report.
        val legacy = setOf("Report", "ReopeningRateReport", "VerifyingRateReport", "MatrixReportAxis", "EventTransitionReportAxis")
        assertEquals(listOf<Any>(), InMemoryEntityStore.all(legacy).toList())
        assertTrue(InMemoryEntityStore.all(setOf("ReportPin")).none { it.getLink("report") == null })
        // The reports of carol are the migrated ones. Their axes keep the field, the predefined
        // field or the board they had.
        val reports = XdReport.filter { it.owner eq HostData.user("carol") }.toList().associateBy { it.name }
        assertEquals(setOf("Legacy flat", "Legacy matrix", "Legacy transition"), reports.keys)
        val matrix = reports["Legacy matrix"] as XdMatrixReport
        val axes = listOf(matrix.xReportAxis.customFieldPrototype?.name, matrix.yReportAxis.predefinedFieldPresentation,
                (reports["Legacy flat"] as XdFlatDistributionReport).xReportAxis!!.entity.getLink("board")?.getProperty("name"),
                (reports["Legacy transition"] as XdEventTransitionReport).xAxis.predefinedFieldPresentation)
        assertEquals(listOf("Priority", "project", "Demo Board", "reporter"), axes)
        // Migrated reports start without data and are flagged for recalculation.
        assertTrue(reports.values.all { it.requiresRecalculation && it.data == null })
    }
}
