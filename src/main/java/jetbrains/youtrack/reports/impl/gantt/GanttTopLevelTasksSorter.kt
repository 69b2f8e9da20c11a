/*
 * Returns a new list of tasks ordered by topoIndex, stable for ties.
 */
package jetbrains.youtrack.reports.impl.gantt

internal object GanttTopLevelTasksSorter {
    fun <P, A> addSorting(filledTasks: List<MemoryTask<P, A>>): List<MemoryTask<P, A>> =
        filledTasks.sortedBy { it.topoIndex }
}
