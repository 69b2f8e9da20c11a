/*
 * Base for stored report groupings that resolves its underlying database entity as an XdTimeReport
 * for subclasses.
 */
package jetbrains.youtrack.reports.impl.time.gap

import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.reports.impl.time.XdTimeReport

import kotlinx.dnq.toXd

abstract class TimeReportGrouping : XdDatabaseEntity() {
    override val xdEntity: XdTimeReport get() {
        return entity.toXd<XdTimeReport>()
    }
}
