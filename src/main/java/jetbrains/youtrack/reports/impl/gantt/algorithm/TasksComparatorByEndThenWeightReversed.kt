/*
 * Orders tasks by end time, which is safeStart plus length, earliest first. Ends closer than
 * 0.00001 count as equal, and then the higher weight wins; for example, ends 5.0 and 5.000001 tie.
 * Nulls sort last.
 */
package jetbrains.youtrack.reports.impl.gantt.algorithm

import jetbrains.youtrack.reports.impl.gantt.MemoryTask
import jetbrains.youtrack.reports.impl.gantt.TaskWeightsComparator

object TasksComparatorByEndThenWeightReversed : Comparator<MemoryTask<*, *>> {
  override fun compare(thisTask: MemoryTask<*, *>?, thatTask: MemoryTask<*, *>?): Int {
    if (thisTask == null || thatTask == null) {
      return if (thisTask == null) 1 else -1
    }
    val diff = thisTask.safeStart + thisTask.length - (thatTask.safeStart + thatTask.length)
    if (Math.abs(diff) < 0.00001) {
      return -TaskWeightsComparator.compare(thisTask.weight, thatTask.weight)
    }
    return if (diff > 0) {
      1
    } else -1
  }
}
