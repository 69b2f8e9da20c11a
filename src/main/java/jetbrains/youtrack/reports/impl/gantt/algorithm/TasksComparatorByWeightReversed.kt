/*
 * Orders tasks so that the one TaskWeightsComparator ranks highest comes first, which makes it the
 * head of a PriorityQueue; nulls sort last.
 */
package jetbrains.youtrack.reports.impl.gantt.algorithm

import jetbrains.youtrack.reports.impl.gantt.MemoryTask
import jetbrains.youtrack.reports.impl.gantt.TaskWeightsComparator

object TasksComparatorByWeightReversed: Comparator<MemoryTask<*, *>> {

  override fun compare(thisTask: MemoryTask<*, *>?, thatTask: MemoryTask<*, *>?): Int {
    if (thisTask == null || thatTask == null) {
      return if (thisTask == null) 1 else -1
    }
    return -TaskWeightsComparator.compare(thisTask.weight, thatTask.weight)
  }

}
