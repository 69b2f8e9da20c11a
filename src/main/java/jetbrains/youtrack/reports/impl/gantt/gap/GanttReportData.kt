/*
 * Holds a Gantt report's overall start, end and actual-end values and planned and actual minute
 * durations as delegated properties, plus the report's task list.
 */
package jetbrains.youtrack.reports.impl.gantt.gap

import java.util.LinkedList

import jetbrains.gap.resource.metadata.integer
import jetbrains.gap.resource.metadata.long
import jetbrains.youtrack.reports.impl.gap.ReportData

open class GanttReportData : ReportData() {
  override val id get() = "ganttData"

  /**
   * All three date fields are longs, and the actual end is kept apart from the planned end.
   */
  var reportStartDate by long()
  var reportEndDate by long()
  var reportActualEndDate by long()
  /**
   * Durations are whole minutes stored as Int.
   */
  var reportDurationMinutes by integer()
  var reportActualDurationMinutes by integer()

  /**
   * Starts empty; GanttReportDataBuilder fills it.
   */
  open val tasks: MutableList<GanttTask> = LinkedList()
}
