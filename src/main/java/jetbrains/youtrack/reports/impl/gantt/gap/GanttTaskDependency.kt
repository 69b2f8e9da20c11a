/*
 * Describes a link from one Gantt task to another by issue link type and direction.
 */
package jetbrains.youtrack.reports.impl.gantt.gap

import jetbrains.charisma.links.persistent.LinkDirection
import jetbrains.charisma.persistent.link.IssueLinkType
import jetbrains.charisma.persistent.link.presentation
import jetbrains.gap.resource.metadata.DelegateProvider

open class GanttTaskDependency(
    open val source: GanttTask? = null,
    open val target: GanttTask? = null,
    open val issueLinkType: IssueLinkType? = null,
    open val linkDirection: LinkDirection? = null
) : DelegateProvider<GanttTaskDependency>() {
  /**
   * For example, source "A", type "B" and direction "C" give "A_B_C", and a null part is written
   * as the text "null".
   */
  override val id get() = source?.id + "_" + issueLinkType?.id + "_" + linkDirection?.presentation()
}
