/*
 * Abstract persistent work-schedule configuration that belongs to a Gantt report as its parent.
 */
package jetbrains.youtrack.reports.impl.gantt

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.xdParent

abstract class XdWorkScheduleConfig(entity: Entity): XdEntity(entity) {
    companion object : XdNaturalEntityType<XdWorkScheduleConfig>("WorkScheduleConfig", LegacyStoreContainer)

    /**
     * Parent side of the report's workScheduleConfig child link.
     */
    var report: XdGanttReport by xdParent(XdGanttReport::workScheduleConfig)
}
