package jetbrains.youtrack.reports

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.exodus.entitystore.InMemoryEntityStore
import jetbrains.youtrack.agile.XdBoard
import jetbrains.youtrack.host.HostData
import jetbrains.youtrack.reports.impl.XdReportAxis
import jetbrains.youtrack.reports.impl.estimation.XdEstimationReport
import jetbrains.youtrack.reports.impl.gantt.XdFieldSort
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/** Start, board links, usage statistics and migrations (jobs 31-34). */
class LifecycleTest {
    @Test
    fun `deleting a board clears report axes and field sorts and deletes the estimation reports grouped by it`() {
        val ids = TestHost.asUser("root") {
            val board = XdBoard.new { name = "Doomed" }
            val axis = XdReportAxis.new { predefinedFieldPresentation = "project"; entity.setLink("board", board.entity) }
            val sort = XdFieldSort.new { entity.setLink("board", board.entity) }
            val estimation = XdEstimationReport.new {
                name = "by board"; owner = HostData.user("root")
                estimationField = XdCustomFieldPrototype.new { name = "Board Effort"; typeName = "period" }
                entity.setLink(XdEstimationReport.GROUP_BY_BOARD_LINK, board.entity)
            }
            listOf(board, axis, sort, estimation).map { it.entityId }
        }
        TestHost.asUser("root") { InMemoryEntityStore.entity(ids[0])!!.delete() }
        TestHost.asUser("root") {
            assertEquals(listOf(null, null), ids.subList(1, 3).map { InMemoryEntityStore.entity(it)!!.getLink("board") })
            assertNull(InMemoryEntityStore.entity(ids[3]))
        }
    }
}
