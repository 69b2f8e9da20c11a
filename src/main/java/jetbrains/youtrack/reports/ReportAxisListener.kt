/*
 * Marks reports stale when an axis they plot on changes, so that they are recomputed later rather
 * than here.
 */
package jetbrains.youtrack.reports

import jetbrains.youtrack.persistent.listeners.GlobalXdListener
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.XdReportAxis
import jetbrains.youtrack.reports.impl.distribution.flat.XdFlatDistributionReport
import jetbrains.youtrack.reports.impl.distribution.matrix.XdMatrixReport
import jetbrains.youtrack.reports.impl.distribution.transition.XdAbstractTransitionReport
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import org.springframework.stereotype.Service

@Service
class ReportAxisListener : GlobalXdListener<XdReportAxis>() {

    override fun updatedSync(old: XdReportAxis, current: XdReportAxis) {
        // The check runs only for axes that are not new, so creating an axis invalidates nothing.
        if (!current.isNew) {

            // A matrix report is invalidated when the axis is either its x or its y axis, while
            // transition and flat reports are checked on their x axis alone.
            invalidate(XdMatrixReport.filter {
                (it.xReportAxis eq current) or (it.yReportAxis eq current)
            })

            invalidate(XdAbstractTransitionReport.filter {
                it.xAxis eq current
            })

            invalidate(XdFlatDistributionReport.filter {
                it.xReportAxis eq current
            })
        }
    }

    /**
     * Only sets the requiresRecalculation flag on each matching report, leaving the recalculation
     * to whatever reads that flag.
     */
    private fun invalidate(query: XdQuery<out XdReport<*>>) {
        query.asSequence().forEach {
            it.requiresRecalculation = true
        }
    }

}
