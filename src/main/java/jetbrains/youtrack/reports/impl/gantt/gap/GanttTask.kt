/*
 * Models one issue's bar in a Gantt chart. The issue and assignee are fixed at construction, and
 * the task has timestamps for its actual, estimated, resolved and ideal spans, minute counts, and
 * two lists of links to other tasks. The spent-time, start-date and remaining-effort fields use
 * nullable delegates, so they can be left empty.
 */
package jetbrains.youtrack.reports.impl.gantt.gap

import java.util.LinkedList

import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.Issue
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.integer
import jetbrains.gap.resource.metadata.long
import jetbrains.gap.resource.metadata.readOnlyDelegate

open class GanttTask(private val _issue: Issue? = null, private val _assignee: User? = null) : DelegateProvider<GanttTask>() {
  /**
   * Reading id needs a non-null issue, and `!!` throws a NullPointerException for a task built
   * with the default null.
   */
  override val id get() = _issue!!.id

  /**
   * readOnlyDelegate exposes the constructor values with no setter.
   */
  open val issue by readOnlyDelegate { _issue }
  open val assignee by readOnlyDelegate { _assignee}
  var start by long()
  var estimationEnd by long()
  var resolutionEnd by long()
  var spentTimeEnd by long_nullable()
  var idealStart by long()
  var idealEstimationEnd by long()
  var startDate by long_nullable()
  var estimationMinutes by integer()
  var spentTimeMinutes by integer_nullable()
  var remainingEffortMinutes by integer_nullable()

  open val dependencies: MutableList<GanttTaskDependency> = LinkedList()

  /**
   * Both lists start empty and share the GanttTaskDependency type.
   */
  open val aggregations: MutableList<GanttTaskDependency> = LinkedList()
}
