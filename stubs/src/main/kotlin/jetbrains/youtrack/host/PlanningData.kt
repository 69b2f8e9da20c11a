// The stand-in host's planning data (host data key "planning"): its own projects, group, users, fields, issues and boards
// (as the core, issue and board sections read them), issue link types, issue links, and saved searches (with their custom
// issue order).
package jetbrains.youtrack.host

import com.fasterxml.jackson.databind.JsonNode
import jetbrains.charisma.smartui.watchFolder.XdSavedQuery
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import org.springframework.stereotype.Component
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.zip.GZIPOutputStream

@Component
class PlanningDataSection : HostDataSection {
    override val order = 21

    override fun load(data: JsonNode) {
        val root = data.get("planning") ?: return
        CoreSection.load(root)
        IssueDataSection().load(root)
        BoardsSection().load(root)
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
    }

    companion object {
        /** Links two issues, e.g. link("DEMO-1", "Subtask", "DEMO-2") for "DEMO-1 parent for DEMO-2". */
        fun link(source: String, type: String, target: String) = XdIssueLinkPrototype.find(type)!!.link(issue(source), issue(target))
    }
}
