package jetbrains.youtrack.reports.impl.estimation

import jetbrains.youtrack.agile.XdBoard
import jetbrains.youtrack.host.HostData
import jetbrains.youtrack.host.IssueFields
import jetbrains.youtrack.reports.impl.calculate
import jetbrains.youtrack.reports.impl.issueId
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.first
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class EstimationReportTest {
    private fun estimation(field: String, init: XdEstimationReport.() -> Unit) = calculate("planner", XdEstimationReport) {
        projects.add(HostData.project("EST"))
        estimationField = IssueFields.prototype(field)
        init()
    }

    /** Group name, group sum and the issues with their estimations; then the items' and the groups' sums. */
    private fun EstimationReportDataJson.summary() = groups.map { g ->
        Triple(g.name, g.estimation, g.items.map { i -> listOf("EST-1", "EST-2", "EST-3", "EST-4").first { issueId(it) == i.issueEntityId } to i.estimation })
    } to (itemsEstimationSum to groupsEstimationSum)

    @Test
    fun sumsEstimationsPerGroupAndOverall() {
        val byPriority = estimation("Plan Estimate") { groupBy = IssueFields.prototype("Plan Priority") }.data!!
        assertEquals("Period", byPriority.valueType)
        assertEquals(listOf(Triple("Critical", "180", listOf("EST-1" to "60", "EST-3" to "120")), Triple("Low", "30", listOf("EST-2" to "30")),
                Triple("No priority", "0", listOf("EST-4" to "0"))) to ("210" to "210"), byPriority.summary())

        val byBoard = estimation("Plan Points") { entity.setLink(XdEstimationReport.GROUP_BY_BOARD_LINK, XdBoard.filter { it.name eq "Plan Board" }.first().entity) }.data!!
        assertEquals(listOf("Sprint 1" to "5", "EstimationReportNoGroupByValue: Plan Board" to "5") to ("10" to "10"),
                byBoard.groups.map { it.name to it.estimation } to (byBoard.itemsEstimationSum to byBoard.groupsEstimationSum))

        val byReporter = estimation("Plan Effort") { groupByPresentation = "reporter" }.data!!
        assertEquals(listOf("Dan Dev" to "2.25", "Paula Planner" to "1.5") to ("3.75" to "3.75"),
                byReporter.groups.map { it.name to it.estimation } to (byReporter.itemsEstimationSum to byReporter.groupsEstimationSum))
    }

    @Test
    fun anEstimationFieldOfAnotherTypeIsAnInternalError() {
        assertEquals("INTERNAL", estimation("Plan Priority") {}.error)
    }
}
