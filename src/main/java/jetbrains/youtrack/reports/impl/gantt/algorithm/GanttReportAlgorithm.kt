package jetbrains.youtrack.reports.impl.gantt.algorithm

import java.util.LinkedList
import jetbrains.youtrack.reports.impl.gantt.AggregationCycleGanttReportException
import jetbrains.youtrack.reports.impl.gantt.DependencyCycleGanttReportException
import jetbrains.youtrack.reports.impl.gantt.LinkNameResolver
import jetbrains.youtrack.reports.impl.gantt.MemoryDependency
import jetbrains.youtrack.reports.impl.gantt.MemoryTask

/**
 * Implementation of the algorithm for computing plan.
 */
abstract class GanttReportAlgorithm<P, A>(val resolver: LinkNameResolver) {
  /**
   * Leaves in DFS enter order. Each task's firstLeafIndex..lastLeafIndex is a contiguous range in
   * this list covering all its leaves.
   */
  val dfsOrderLeaves: MutableList<MemoryTask<P, A>> = ArrayList()
  /**
   * Tasks on the current DFS path. A subtask already on the path means an aggregation cycle.
   * Entries are removed on exit, so the set is empty between root tasks.
   */
  val entered: LinkedHashSet<MemoryTask<P, A>> = LinkedHashSet()

  fun run(rootTasks: List<MemoryTask<P, A>>): List<MemoryTask<P, A>> {
    val realDependencies: MutableCollection<MemoryDependency<P, A>> = LinkedList()
    for (task in rootTasks) {
      collectLeavesAndRealDependencies(task, realDependencies)
    }
    for (dependency in realDependencies) {
      // A dependency between aggregate tasks expands to every leaf pair. For example, 2 dependent
      // leaves and 3 blocking leaves give 6 generated dependencies.
      for (i in dependency.dependent.firstLeafIndex..dependency.dependent.lastLeafIndex) {
        val dependentLeaf = dfsOrderLeaves[i]
        for (j in dependency.blocking.firstLeafIndex..dependency.blocking.lastLeafIndex) {
          val blockingLeaf = dfsOrderLeaves[j]
          dependentLeaf.addGeneratedDependency(blockingLeaf, dependency)
        }
      }
    }
    placeLeavesOnTimeline()
    // Parent parameters are derived only after all leaves are placed.
    for (task in rootTasks) {
      task.defineParentParameters()
    }
    return rootTasks
  }

  abstract fun placeLeavesOnTimeline()

  /**
   * Collects all leaf tasks and all real dependencies between them.
   * Put collected leaf tasks to [dfsOrderLeaves] in order of DFS enter to leaf.
   * Add dependencies to supplied [dependencies].
   */
  internal open fun collectLeavesAndRealDependencies(task: MemoryTask<P, A>, dependencies: MutableCollection<MemoryDependency<P, A>>) {
    dependencies.addAll(task.realDependencies)
    entered.add(task)
    val subtasks = task.subtasks
    // A task without subtasks is its own single leaf, so the range is never empty.
    task.firstLeafIndex = dfsOrderLeaves.size
    if (subtasks.isEmpty()) dfsOrderLeaves.add(task) else for (subtask in subtasks) {
      if (entered.contains(subtask)) {
        throw AggregationCycleGanttReportException(entered, subtask, resolver.aggregationLinkName())
      }
      collectLeavesAndRealDependencies(subtask, dependencies)
    }
    entered.remove(task)
    task.lastLeafIndex = dfsOrderLeaves.size - 1
  }

  /**
   * Sorts leaf tasks in order to first task there have no incoming dependencies, and next tasks there all dependencies are listed before task.
   * Stops it throws exception if there some cyclic dependencies.
   */
  internal fun topoSort(leaves: Collection<MemoryTask<P, A>>): Collection<MemoryTask<P, A>> {
    val entered = LinkedHashSet<MemoryTask<P, A>>()
    val visited = HashSet<MemoryTask<P, A>>()
    val sorted: MutableList<MemoryTask<P, A>> = ArrayList(leaves.size)
    for (leaf in leaves) {
      topoVisit(leaf, entered, visited, sorted)
    }
    return sorted
  }

  private fun topoVisit(leaf: MemoryTask<P, A>, entered: LinkedHashSet<MemoryTask<P, A>>, visited: MutableSet<MemoryTask<P, A>>, sorted: MutableList<MemoryTask<P, A>>) {
    // Meeting a task that is still on the path means a dependency cycle, whereas visited tasks are
    // already finished.
    if (entered.contains(leaf)) {
      throw DependencyCycleGanttReportException(entered, leaf, resolver.aggregationLinkName(), resolver.dependencyLinkName())
    }
    if (visited.contains(leaf)) {
      return
    }
    entered.add(leaf)
    for (generatedDependency in leaf.generatedDependencies) {
      topoVisit(generatedDependency.blocking, entered, visited, sorted)
    }
    entered.remove(leaf)
    visited.add(leaf)
    // Post-order: a leaf is appended only after all of its blocking leaves.
    sorted.add(leaf)
  }
}
