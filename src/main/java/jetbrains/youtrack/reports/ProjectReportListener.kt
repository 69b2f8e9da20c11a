/*
 * When a project is removed, every report linked to it loses that link, and a report left with no
 * other project is deleted.
 */
package jetbrains.youtrack.reports

import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.listeners.GlobalXdListener
import jetbrains.youtrack.reports.impl.XdReport
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.query
import kotlinx.dnq.query.size
import org.springframework.stereotype.Component

@Component
class ProjectReportListener : GlobalXdListener<XdProject>() {
    override fun removedSyncBeforeConstraints(removed: XdProject) {
        XdReport.query(XdReport<*>::projects contains removed).asSequence().forEach {
            // Example: a report on projects A and B only drops A when A is removed, while a report
            // on A alone is deleted.
            if (it.projects.size() == 1)
                it.delete()
            else
                it.projects.remove(removed)
        }
    }
}
