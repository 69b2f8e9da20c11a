package jetbrains.youtrack.reports.impl.gantt

/**
 * Data class to keep gantt diagram task information.
 */
data class GanttTaskJson(
    val id: String,
    val assigneeId: String?,
    val startDate: Float,

    val start: Float,
    val end: Float,

    val idealStart: Float,
    val idealEnd: Float,

    val estimation: Float,

    val spentTime: Float?,

    val leaf: Boolean
)
