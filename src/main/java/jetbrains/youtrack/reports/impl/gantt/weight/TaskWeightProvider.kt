/*
 * Assigns each in-memory task a TaskWeight; implementations choose what tasks are ranked by.
 */
package jetbrains.youtrack.reports.impl.gantt.weight

import jetbrains.youtrack.reports.impl.gantt.MemoryTask
import jetbrains.youtrack.reports.impl.gantt.TaskWeight

abstract class TaskWeightProvider<P, A> {
    abstract fun getTaskWeight(task: MemoryTask<P, A>): TaskWeight
}
