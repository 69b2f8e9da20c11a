/*
 * Base persistent type for interval reports, whose subclasses decide which issue events open or
 * close an interval. Recalculation is also triggered when the stored window size changes.
 */
package jetbrains.youtrack.reports.impl.history.interval

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.reports.impl.XdReportEntityType
import jetbrains.youtrack.reports.impl.history.XdAbstractHistoryReport
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.util.hasChanges

abstract class XdAbstractIntervalReport(entity: Entity) : XdAbstractHistoryReport<IntervalReportDataJson>(entity) {
    companion object : XdReportEntityType<IntervalReportDataJson, XdAbstractIntervalReport>("AbstractIntervalReport")

    /**
     * Window size in days; the builder treats 0 as its 30-day default.
     */
    var windowSize: Int by xdIntProp()

    /**
     * Passed unchanged to isInEvent and isOutEvent. It is nullable, so subclasses decide what a
     * null value means.
     */
    abstract val allowedState: Set<String>?
    abstract fun getEvents(issue: XdIssue): Iterable<Event>
    abstract fun isInEvent(event: Event, allowedState: Set<String>?): Boolean
    abstract fun isOutEvent(event: Event, allowedState: Set<String>?): Boolean

    override fun requiresRecalculation(): Boolean {
        return super.requiresRecalculation() || hasChanges(XdAbstractIntervalReport::windowSize)
    }
}
