/*
 * Adjusts leaf weights before running the max-WIP simulation. Each leaf's timeWeight grows by the
 * timeWeight of its heaviest dependent, and each NoSortTaskWeight leaf gains its assignee's leaf
 * count as assigneeWeight.
 */
package jetbrains.youtrack.reports.impl.gantt.algorithm

import jetbrains.youtrack.reports.impl.gantt.LinkNameResolver
import jetbrains.youtrack.reports.impl.gantt.NoSortTaskWeight
import jetbrains.youtrack.reports.impl.gantt.TaskWeightsComparator
import jetbrains.youtrack.reports.impl.gantt.TimeTaskWeight

open class TimeOptimizingGanttReportAlgorithm<P, A>(resolver: LinkNameResolver, capacity: Int) : MaxWIPCapacityGanttReportAlgorithm<P, A>(resolver, capacity) {

  override fun placeLeavesOnTimeline() {
    updateWeights()
    super.placeLeavesOnTimeline()
  }

  fun updateWeights() {
    val assignees = HashMap<A, Int>()
    // Reverse DFS order updates later leaves first, so sums chain only through dependents that
    // come later. Weights must be TimeTaskWeight, or the cast throws.
    dfsOrderLeaves.reversed().forEach {leaf ->
      leaf.assignee?.let {
        assignees[it] = (assignees[it] ?: 0) + 1
      }
      leaf.dependentTasks.map { it.weight!! }.maxWithOrNull(TaskWeightsComparator)?.let {
        (leaf.weight as TimeTaskWeight).timeWeight += (it as TimeTaskWeight).timeWeight
      }
    }
    if (assignees.isNotEmpty()) {
      dfsOrderLeaves.forEach { leaf ->
        leaf.assignee?.let{assignee ->
          (leaf.weight as? NoSortTaskWeight)?.let {
            // For example, an assignee with 3 leaves adds 3 to each of their NoSortTaskWeight
            // leaves.
            it.assigneeWeight += (assignees[assignee] ?: 0)
          }
        }
      }
    }
  }
}
