/*
 * Sets a task weight from the task's length at creation and orders weights by that time.
 */
package jetbrains.youtrack.reports.impl.gantt

abstract class TimeTaskWeight(task: MemoryTask<*, *>) : TaskWeight {
    var timeWeight: Float = task.length

    operator fun compareTo(other: TimeTaskWeight): Int {
        return timeWeight.compareTo(other.timeWeight)
    }

}
