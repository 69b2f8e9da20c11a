/*
 * Interval report for resolution time that adds no fields beyond the base class; its data comes
 * from reportsService.tryGetData, and a null result stays null.
 */
package jetbrains.youtrack.reports.impl.history.interval.gap

import jetbrains.youtrack.reports.reportsService
import jetbrains.youtrack.reports.impl.history.interval.XdResolutionTimeReport
import kotlinx.dnq.toXd

open class ResolutionTimeReport : AbstractIntervalReport() {
    override val xdEntity: XdResolutionTimeReport get() = entity.toXd()

    override val data: IntervalReportData? get() {
        return reportsService.tryGetData(xdEntity)?.let { IntervalReportData(it) }
    }
}
