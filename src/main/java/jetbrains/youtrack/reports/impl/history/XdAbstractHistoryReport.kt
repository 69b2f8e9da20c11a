/*
 * Persistent report entity that links to exactly one time range, which the cascade policy deletes
 * together with the report. findRange returns that linked range, and a change to the link marks
 * the report as needing recalculation.
 */
package jetbrains.youtrack.reports.impl.history

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.reports.impl.RangeReport
import jetbrains.youtrack.reports.impl.XdAbstractTimeRange
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.XdReportEntityType

import kotlinx.dnq.xdLink1
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.util.hasChanges

abstract class XdAbstractHistoryReport<T>(entity: Entity) : XdReport<T>(entity), RangeReport {
    var range: XdAbstractTimeRange by xdLink1(XdAbstractTimeRange, onDelete = OnDeletePolicy.CASCADE)

    companion object: XdReportEntityType<Any, XdAbstractHistoryReport<Any>>("AbstractHistoryReport")

    override fun requiresRecalculation(): Boolean {
        // A pending change to the range link is added to whatever reasons the base report already
        // has for recalculating.
        return super.requiresRecalculation() || hasChanges(XdAbstractHistoryReport<*>::range)
    }

    override fun findRange(): XdAbstractTimeRange {
        return range
    }
}
