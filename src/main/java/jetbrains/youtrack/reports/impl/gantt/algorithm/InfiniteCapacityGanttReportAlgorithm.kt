/*
 * Places leaves with no capacity limit, giving each leaf its index in a topological order where
 * blocking leaves always come before their dependents.
 */
package jetbrains.youtrack.reports.impl.gantt.algorithm

import jetbrains.youtrack.reports.impl.gantt.LinkNameResolver

open class InfiniteCapacityGanttReportAlgorithm<P, A>(resolver: LinkNameResolver) : GanttReportAlgorithm<P, A>(resolver) {

  override fun placeLeavesOnTimeline() {
    for ((index, task) in topoSort(dfsOrderLeaves).withIndex())
      task.defineLeafParameters(index)
  }

}
