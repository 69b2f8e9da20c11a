/*
 * Adds an integer windowSize to the history report base for interval reports, and narrows xdEntity
 * to the interval entity type so that subclasses inherit both.
 */
package jetbrains.youtrack.reports.impl.history.interval.gap

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.integer
import jetbrains.youtrack.reports.impl.history.gap.AbstractHistoryReport
import jetbrains.youtrack.reports.impl.history.interval.XdAbstractIntervalReport
import kotlinx.dnq.toXd

open class AbstractIntervalReport : AbstractHistoryReport<IntervalReportData>() {
    override val xdEntity: XdAbstractIntervalReport get() = entity.toXd()
    var windowSize by integer()

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        // Copies windowSize from the incoming entity, after the base class has applied its own
        // fields.
        apply(that, AbstractIntervalReport::windowSize)
    }

}
