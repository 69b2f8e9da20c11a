// The stand-in host's issue link types, issue links, saved searches (with their custom issue order) and work time
// settings, from the host data file.
package jetbrains.youtrack.host

import com.fasterxml.jackson.databind.JsonNode
import jetbrains.charisma.smartui.watchFolder.XdSavedQuery
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.timetracking.workTimeSettings
import org.springframework.stereotype.Component
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.zip.GZIPOutputStream

@Component
class PlanningDataSection : HostDataSection {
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
        root.list("savedSearches").forEach { s ->
            val saved = XdSavedQuery.new { name = s.text("name")!!; query = s.text("query") }
            val order = ByteArrayOutputStream()
            DataOutputStream(GZIPOutputStream(order)).use { out -> s.list("customOrder").forEach { out.writeLong(issue(it.asText()).entityId.localId) } }
            saved.entity.setBlob("customOrder", order.toByteArray().inputStream())
        }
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
