/*
 * Watches XdReport entities and schedules their calculation through ReportsCalculationService.
 * Every newly added report is scheduled, while an updated report is scheduled only when its state
 * changed and is now CALCULATING.
 */
package jetbrains.youtrack.reports

import jetbrains.youtrack.persistent.listeners.GlobalXdListener
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.XdReportState

import kotlinx.dnq.XdEntityType
import kotlinx.dnq.util.hasChanges

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class ReportListener : GlobalXdListener<XdReport<*>>() {
    @Autowired
    private lateinit var reportsCalculationService: ReportsCalculationService

    /**
     * Unchecked cast of the XdReport companion to the entity type over XdReport<*>.
     */
    override fun getEntityType(): XdEntityType<XdReport<*>> = XdReport.Companion as XdEntityType<XdReport<*>>

    override fun addedSync(added: XdReport<*>) {
        reportsCalculationService.scheduleCalculation(added, true)
    }

    override fun updatedSync(old: XdReport<*>, current: XdReport<*>) {
        // Requiring a state change keeps other edits to a report already in CALCULATING from
        // scheduling it again.
        if (old.hasChanges(XdReport<*>::state)
                && current.state == XdReportState.CALCULATING) {
            reportsCalculationService.scheduleCalculation(current, true)
        }
    }
}
