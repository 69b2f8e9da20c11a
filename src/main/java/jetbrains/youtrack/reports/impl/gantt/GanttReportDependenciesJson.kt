/*
 * One task id with the set of task ids blocking it.
 */
package jetbrains.youtrack.reports.impl.gantt

data class GanttReportDependenciesJson(
        val key: String,
        val value: Set<String>)
