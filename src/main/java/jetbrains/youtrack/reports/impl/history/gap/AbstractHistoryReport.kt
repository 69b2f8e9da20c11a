/*
 * Resource-side view of a history report, backed by the persistent entity that xdEntity converts
 * from entity. Its range property is read and written through a time-range link delegate, and
 * updateFrom copies the base report fields before the range.
 */
package jetbrains.youtrack.reports.impl.history.gap

import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.youtrack.gaprest.db.util.save
import jetbrains.youtrack.reports.impl.gap.Report
import jetbrains.youtrack.reports.impl.gap.ReportData
import jetbrains.youtrack.reports.impl.gap.ranges.AbstractTimeRange
import jetbrains.youtrack.reports.impl.gap.ranges.TimeRangeLinkDelegate
import jetbrains.youtrack.reports.impl.history.XdAbstractHistoryReport

import kotlinx.dnq.toXd

open class AbstractHistoryReport<T : ReportData> : Report<T>() {
    override val xdEntity: XdAbstractHistoryReport<*>
        get() = entity.toXd()

    var range: AbstractTimeRange? by nullableDelegate(this) { TimeRangeLinkDelegate() }

    override fun updateFrom(that: jetbrains.gap.resource.Entity) {
        super.updateFrom(that)

        // The block calls save on the range of the object it receives, and the safe call skips the
        // save when that range is null.
        apply(this, that, AbstractHistoryReport<*>::range) { it.range?.save() }
    }
}
