// The stand-in host's time tracking, from the host data file: the work time ("workTime") and, under "timeTracking",
// the work item types, each project's estimation field and the work items logged on issues.
package jetbrains.youtrack.host

import com.fasterxml.jackson.databind.JsonNode
import jetbrains.youtrack.timetracking.WorkTimeSettings
import jetbrains.youtrack.timetracking.persistence.XdIssueWorkItem
import jetbrains.youtrack.timetracking.persistence.XdTimeTrackingSettings
import jetbrains.youtrack.timetracking.persistence.XdWorkItemType
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.first
import org.springframework.stereotype.Component

@Component
class TimeTrackingDataSection : HostDataSection {
    override val order = 21

    override fun load(root: JsonNode) {
        root.get("workTime")?.let { w ->
            WorkTimeSettings.hoursInDay = w.get("hoursADay").asInt()
            WorkTimeSettings.daysInWeek = w.get("daysAWeek").asInt()
            WorkTimeSettings._worksDaysOfWeek = w.list("workDays").sumOf { 1 shl DAYS.indexOf(it.asText()) }
        }
        val data = root.get("timeTracking") ?: return
        data.list("workTypes").forEach { t -> XdWorkItemType.new { name = t.asText() } }
        data.list("projects").forEach { p ->
            val project = HostData.project(p.text("project")!!)
            XdTimeTrackingSettings.new {
                this.project = project
                estimate = p.text("estimate")?.let { IssueFields.prototype(it).getProjectCustomField(project) }
            }
        }
        data.list("workItems").forEach { w ->
            XdIssueWorkItem.new {
                issue = issue(w.text("issue")!!)
                author = HostData.user(w.text("author")!!)
                date = millis(w.text("date")!!)
                duration = minutes(w.text("duration")!!)
                description = w.text("description")
                type = w.text("type")?.let { n -> XdWorkItemType.filter { it.name eq n }.first() }
            }
        }
    }

    companion object {
        private val DAYS = listOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat")
    }
}
