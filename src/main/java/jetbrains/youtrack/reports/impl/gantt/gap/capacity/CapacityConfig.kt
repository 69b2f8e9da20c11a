/*
 * Capacity settings of a Gantt report, attached to a parent report and to an optional assignee
 * custom field. Access decisions are delegated to that parent report, and updates copy the
 * assignee link on top of the base entity update.
 */
package jetbrains.youtrack.reports.impl.gantt.gap.capacity

import jetbrains.charisma.persistence.customfields.CustomField
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.helpers.parent
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.gaprest.db.util.applyLink
import jetbrains.youtrack.reports.impl.gantt.XdCapacityConfig
import jetbrains.youtrack.reports.impl.gantt.gap.GanttReport

import kotlinx.dnq.toXd

abstract class CapacityConfig : XdDatabaseEntity(), Secured {
    var report: GanttReport? by parent(GanttReport::capacityConfig)
    var assigneeField: CustomField? by directed(CustomField::class)

    /**
     * Both checks throw if no parent report is set, because report is forced non-null.
     */
    override fun canAccess(): Boolean = report!!.canAccess()
    override fun canUpdate(): Boolean = report!!.canUpdate()

    override val xdEntity: XdCapacityConfig get() = entity.toXd()

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        // Only the assignee link is applied here; the super call handles the inherited properties.
        applyLink(that, CapacityConfig::assigneeField)
    }
}
