/*
 * Calculated report: series names and each group's values, aligned by index.
 */
package jetbrains.youtrack.reports.impl.elka

data class ElkaReportDataJson(
        val serieses: List<String>,
        val groups: List<GroupJson>
)
