// The stand-in host's issue link types, issue links and work time settings, from the host data file.
package jetbrains.youtrack.host

import com.fasterxml.jackson.databind.JsonNode
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.timetracking.workTimeSettings
import org.springframework.stereotype.Component

@Component
class IssueLinkDataSection : HostDataSection {
    override val order = 20

    override fun load(root: JsonNode) {
        root.list("issueLinkTypes").forEach { t ->
            XdIssueLinkPrototype.new {
                name = t.text("name")!!
                sourceToTarget = t.text("outward")
                targetToSource = t.text("inward")
                directed = t.get("directed")?.asBoolean() ?: false
            }
        }
        root.list("issueLinks").forEach { l -> link(l.text("source")!!, l.text("type")!!, l.text("target")!!) }
        root.get("workTime")?.let { w ->
            workTimeSettings.hoursInDay = w.get("hoursADay").asInt()
            workTimeSettings.daysInWeek = w.get("daysAWeek").asInt()
            workTimeSettings._worksDaysOfWeek = w.list("workDays").sumOf { 1 shl DAYS.indexOf(it.asText()) }
        }
    }

    companion object {
        private val DAYS = listOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat")

        /** Links two issues, e.g. link("DEMO-1", "Subtask", "DEMO-2") for "DEMO-1 parent for DEMO-2". */
        fun link(source: String, type: String, target: String) = XdIssueLinkPrototype.find(type)!!.link(issue(source), issue(target))
    }
}
