/*
 * Base for schedule configs kept as database entities; the config stores no access rules of its
 * own and forwards both security checks to its parent report.
 */
package jetbrains.youtrack.reports.impl.gantt.gap.schedule

import jetbrains.gap.resource.Secured
import jetbrains.youtrack.gaprest.db.helpers.parent
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.reports.impl.gantt.XdWorkScheduleConfig
import jetbrains.youtrack.reports.impl.gantt.gap.GanttReport
import kotlinx.dnq.toXd

abstract class WorkScheduleConfig : XdDatabaseEntity(), Secured {
    override val xdEntity: XdWorkScheduleConfig
        get() = entity.toXd()

    // Owning report, resolved through its workScheduleConfig link
    var report: GanttReport? by parent(GanttReport::workScheduleConfig)

    /**
     * The !! means a config with no parent report throws NullPointerException here instead of
     * returning false; canUpdate behaves the same way.
     */
    override fun canAccess(): Boolean {
        return report!!.canAccess()
    }

    override fun canUpdate(): Boolean {
        return report!!.canUpdate()
    }

}
