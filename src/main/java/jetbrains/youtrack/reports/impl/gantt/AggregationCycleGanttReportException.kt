/*
 * Signals a circular parent-child chain found while aggregating Gantt tasks, and keeps the visited
 * path, the task that closed the loop and the link name for the message.
 */
package jetbrains.youtrack.reports.impl.gantt

import jetbrains.youtrack.reports.ReportCalculationException

class AggregationCycleGanttReportException(
  val path: Set<MemoryTask<*, *>>,
  val cycledTask: MemoryTask<*, *>,
  val aggregationLinkName: String
) : ReportCalculationException() {
  /**
   * With path {A, B}, link name "parent of" and cycled task A, the message ends "A parent of B
   * parent of A".
   */
  override val message: String?
    get() = "The report cannot be calculated. Circular parent-child relationship detected: " +
      "${path.joinToString(" $aggregationLinkName ") { toId(it.payload) }} " +
      "$aggregationLinkName ${toId(cycledTask.payload)}"
}
