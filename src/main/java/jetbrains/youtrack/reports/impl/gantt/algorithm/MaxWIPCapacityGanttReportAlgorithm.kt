/*
 * Simulates running leaf tasks over time, with at most capacity tasks running at once and at most
 * one per assignee. Each loop pass does one of two things. It either finishes the running task
 * that ends earliest, or, if a postponed start date comes first, it moves the clock to that date.
 * It then fills free slots from availableTasks, taking the highest weight first. Tasks that may
 * not start yet wait in postponedTasks, and tasks whose assignee is busy wait in blockedTasks.
 */
package jetbrains.youtrack.reports.impl.gantt.algorithm

import java.util.PriorityQueue
import java.util.TreeMap
import jetbrains.youtrack.reports.impl.gantt.LinkNameResolver
import jetbrains.youtrack.reports.impl.gantt.MemoryTask

/**
 * Implementation of the algorithm for computing plan.
 */
open class MaxWIPCapacityGanttReportAlgorithm<P, A>(resolver: LinkNameResolver, val capacity: Int) : GanttReportAlgorithm<P, A>(resolver) {
  val arrangedTasks: MutableList<MemoryTask<P, A>> = ArrayList()
  /**
   * The head is the task that ends first. The min call keeps a capacity of Int.MAX_VALUE from
   * sizing a huge array, and a capacity below 1 makes this constructor throw.
   */
  val tasksInProgress: PriorityQueue<MemoryTask<P, A>> = PriorityQueue(kotlin.math.min(100, capacity), TasksComparatorByEndThenWeightReversed)
  // tasks which can be executed at current moment
  val availableTasks: PriorityQueue<MemoryTask<P, A>> = PriorityQueue(10, TasksComparatorByWeightReversed)
  private val blockedTasks: HashMap<A, PriorityQueue<MemoryTask<P, A>>> = HashMap()
  /**
   * Keyed by startDate, so firstKey gives the earliest moment a waiting task may start.
   */
  private val postponedTasks: TreeMap<Float, MutableSet<MemoryTask<P, A>>> = TreeMap()
  var currentTime = 0f
  var lastTopoIndex = 0

  override fun placeLeavesOnTimeline() {
    // Called so that a dependency cycle throws before the simulation starts; the order it returns
    // is not needed here.
    this.topoSort(dfsOrderLeaves)
    dfsOrderLeaves.filter { it.requiredTasksCount == 0 }.forEach { availableTasks.add(it) }
    while (tasksInProgress.isNotEmpty() || availableTasks.isNotEmpty() || postponedTasks.isNotEmpty()) {
      if (tasksInProgress.isNotEmpty()) {
        val currentTask = tasksInProgress.element()
        val end = currentTask.safeStart + currentTask.length
        if (postponedTasks.isNotEmpty() && end > postponedTasks.firstKey()) {
          // a postponed task becomes available before the current one ends
          makePostponedTasksAvailable()
        } else {
          tasksInProgress.poll()
          currentTask.end = end
          currentTime = end
          arrangedTasks.add(currentTask)
          // A dependent becomes available once its last prerequisite finishes; for example, a
          // count of 2 drops to 1, then to 0.
          currentTask.dependentTasks.forEach {
            it.requiredTasksCount -= 1
            if (it.requiredTasksCount == 0) {
              availableTasks.add(it)
            }
          }
          // Each finishing task releases only one blocked task for its assignee; the rest stay
          // queued for later finishes.
          currentTask.assignee?.let { assignee ->
            blockedTasks[assignee]?.let {
              if (it.isNotEmpty()) availableTasks.add(it.poll())
            }
          }

          currentTask.idealStart = currentTask.start
          currentTask.idealEnd = (currentTask.start ?: 0f) + currentTask.estimation
          currentTask.topoIndex = lastTopoIndex++
        }
      } else {
        makePostponedTasksAvailable()
      }

      while (availableTasks.isNotEmpty() && tasksInProgress.size < capacity) {
        val newTask = availableTasks.poll()
        if (newTask.startDate > this.currentTime) {
          postponedTasks.getOrPut(newTask.startDate) { HashSet() }.add(newTask)
          continue
        }
        val newTaskAssignee = newTask.assignee
        if (newTaskAssignee != null && tasksInProgress.any { it.assignee == newTaskAssignee }) {
          blockedTasks.getOrPut(newTaskAssignee) { PriorityQueue(TasksComparatorByWeightReversed) }.add(newTask)
          continue
        }
        newTask.start = currentTime
        tasksInProgress.add(newTask)
      }
    }
  }

  private fun makePostponedTasksAvailable() {
    if (postponedTasks.isEmpty()) {
      return
    }
    val time = postponedTasks.firstKey()
    currentTime = time
    val set = postponedTasks.remove(time)
    availableTasks.addAll(set ?: setOf())
  }
}
