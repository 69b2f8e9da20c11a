/*
 * Schedules with unlimited parallel work, so the only limit is one running task per assignee.
 */
package jetbrains.youtrack.reports.impl.gantt.algorithm

import jetbrains.youtrack.reports.impl.gantt.LinkNameResolver

open class AssigneeBasedCapacityGanttReportAlgorithm<P, A>(resolver: LinkNameResolver) :
  MaxWIPCapacityGanttReportAlgorithm<P, A>(resolver, Int.MAX_VALUE) {

}
