/*
 * A string key paired with a string value; as a data class it gets equality, hashing and copy from
 * both fields.
 */
package jetbrains.youtrack.reports.impl.gantt

data class GanttReportAggregationsJson(
    val key: String,
    val value: String
)
