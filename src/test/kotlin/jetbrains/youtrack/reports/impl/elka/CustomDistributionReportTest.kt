package jetbrains.youtrack.reports.impl.elka

import jetbrains.youtrack.host.HostData
import jetbrains.youtrack.host.millis
import jetbrains.youtrack.reports.impl.XdFixedTimeRange
import jetbrains.youtrack.reports.impl.calculate
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CustomDistributionReportTest {
    private fun XdElkaGroupSettings.query(series: XdElkaSeriesSettings, query: String, field: String) =
            queries.add(XdElkaQuerySettings.new { this.series = series; this.query = query; this.field = XdElkaAxis.new { predefinedFieldPresentation = field } })

    @Test
    fun countsIssuesPerSeriesInTheDefaultAndTheProjectGroups() {
        val result = calculate("planner", XdElkaReport) {
            projects.add(HostData.project("PLAN"))
            projects.add(HostData.project("EST"))
            range = XdFixedTimeRange.new { from = millis("2026-01-01"); to = millis("2026-01-31") }
            val critical = XdElkaSeriesSettings.new { name = "Critical" }.also { serieses.add(it) }
            val resolved = XdElkaSeriesSettings.new { name = "Resolved" }.also { serieses.add(it) }
            defaultGroup = XdElkaDefaultGroupSettings.new {
                query(critical, "{Plan Priority}: Critical", "created")
                query(resolved, "#Resolved", "resolved")
            }
            projectGroups.add(XdElkaProjectGroupSettings.new {
                project = HostData.project("EST")
                presentation = "Estimates team"
                query(critical, "{Plan Priority}: Critical #Unresolved", "created")
                query(resolved, "", "resolved")
            })
        }
        assertEquals(ElkaReportDataJson(listOf("Critical", "Resolved"), listOf(GroupJson("Planning", listOf(1, 0)), GroupJson("Estimates team", listOf(1, 1)))), result.data)
    }

    @Test
    fun aGroupQueryTheParserRejectsIsACalculationErrorNamingQuerySeriesAndGroup() {
        val result = calculate("planner", XdElkaReport) {
            projects.add(HostData.project("PLAN"))
            val critical = XdElkaSeriesSettings.new { name = "Critical" }.also { serieses.add(it) }
            defaultGroup = XdElkaDefaultGroupSettings.new { query(critical, "bogus", "created") }
        }
        assertEquals("CALCULATION_ERROR", result.error)
        assertEquals("Query bogus for series Critical group Planning contains errors Unexpected 'bogus' in query: bogus", result.message)
    }
}
