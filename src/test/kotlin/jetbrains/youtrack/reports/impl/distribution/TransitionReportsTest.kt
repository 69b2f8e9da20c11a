package jetbrains.youtrack.reports.impl.distribution

import jetbrains.charisma.keyword.CustomFilterField
import jetbrains.charisma.keyword.predefinedFieldProject
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.host.HostData
import jetbrains.youtrack.host.IssueFields
import jetbrains.youtrack.host.millis
import jetbrains.youtrack.reports.TestHost
import jetbrains.youtrack.reports.impl.XdFixedTimeRange
import jetbrains.youtrack.reports.impl.XdMovingTimeRange
import jetbrains.youtrack.reports.impl.calculate
import jetbrains.youtrack.reports.impl.distribution.matrix.XdIssueReportSortOrder
import jetbrains.youtrack.reports.impl.distribution.transition.XdAbstractTransitionReport
import jetbrains.youtrack.reports.impl.distribution.transition.XdEventTransitionReport
import jetbrains.youtrack.reports.impl.distribution.transition.XdReopenedDistributionReport
import jetbrains.youtrack.reports.impl.distribution.transition.XdVerifiedDistributionReport
import kotlinx.dnq.XdEntityType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class TransitionReportsTest {
    private fun <R : XdAbstractTransitionReport> transition(type: XdEntityType<R>, field: String = "State", axis: () -> IField = { CustomFilterField(prototype("Priority")) },
                                                            init: R.() -> Unit = {}) = calculate("root", type) {
        customFieldPrototype = prototype(field)
        xSortOrder = XdIssueReportSortOrder.DISPLAY_NAME_ASC
        xAxis.field = axis()
        range = XdMovingTimeRange.new { size = 3650L * 24 * 3600 * 1000 }
        init()
    }.data!!.columns.map { it.displayName to it.size }

    private fun state(name: String) = IssueFields.bundleElement(prototype("State"), name)

    @Test
    fun eventTransitionCountsTheIssuesMovedInTheRange() {
        val moved = transition(XdEventTransitionReport, axis = { predefinedFieldProject }) {
            sourceStates.add(state("Open"))
            targetStates.add(state("Fixed"))
            range = XdFixedTimeRange.new { from = millis("2026-11-01"); to = millis("2026-11-30") }
        }
        assertEquals(listOf("Demo" to 1, "Operations" to 1), moved)
        // Into Fixed from any state, in DEMO, up to a time between the DEMO-2 (Normal) and DEMO-1 (Critical) moves.
        val intoFixed = transition(XdEventTransitionReport) {
            targetStates.add(state("Fixed"))
            range = XdFixedTimeRange.new { from = millis("2026-11-01"); to = millis("2026-11-04T16:00:00Z") }
            projects.add(HostData.project("DEMO"))
        }
        assertEquals(listOf("Normal" to 1), intoFixed)
    }

    @Test
    fun reopenedAndVerified() {
        assertEquals(listOf("Normal" to 1), transition(XdReopenedDistributionReport))
        assertEquals(listOf("Critical" to 1), transition(XdVerifiedDistributionReport))
    }

    @Test
    fun theFieldMustBeInEveryProjectAndAStateForReopened() {
        val absent = assertThrows<ConstraintsValidationException> { transition(XdEventTransitionReport, "Due Date") }
        assertEquals("Transition field should be present for all projects", absent.message)
        val notState = assertThrows<ConstraintsValidationException> { transition(XdReopenedDistributionReport, "Priority") }
        assertEquals("Transition field should have type state", notState.message)
    }
}
