// The stand-in host's issue history, from the host data file: a creation event per issue and an event per change in
// the issue's "history" list ({time, author, field, removed, added}). A change of a state field between an
// unresolved and a resolved state also changes "resolved", as the host does.
package jetbrains.youtrack.host

import com.fasterxml.jackson.databind.JsonNode
import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.complex.state.singleStateFieldType
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdState
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.event.persistent.AbstractPersistentEventImpl.Companion.NEW_VALUE
import jetbrains.youtrack.event.persistent.AbstractPersistentEventImpl.Companion.OLD_VALUE
import jetbrains.youtrack.event.persistent.AbstractPersistentEventImpl.Companion.getAddedLinkName
import jetbrains.youtrack.event.persistent.AbstractPersistentEventImpl.Companion.getRemovedLinkName
import jetbrains.youtrack.event.persistent.XdEventType
import jetbrains.youtrack.event.persistent.XdRealEvent
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd
import org.springframework.stereotype.Component

/** The creation of an issue. */
@Component("issueCreatedCategory")
class IssueCreatedCategory : EventCategory {
    override fun match(event: Event) = event.type == XdEventType.ADD.entity
}

@Component
class HistoryDataSection : HostDataSection {
    override val order = 20

    private fun event(issue: XdIssue, time: Long, author: XdUser?, member: String?, type: XdEventType, values: (Entity) -> Unit = {}) {
        XdRealEvent.new {
            this.issue = issue
            timestamp = time
            memberName = member
            this.type = type
            this.author = author
            values(entity)
        }
    }

    private fun isResolved(values: List<Any>) = values.any { (it as Entity).toXd<jetbrains.charisma.customfields.persistence.fields.XdField>() is XdState && it.toXd<XdState>().isResolved }

    override fun load(root: JsonNode) {
        root.list("issues").forEach { i ->
            val issue = issue("${i.text("project")}-${i.get("number").asInt()}")
            event(issue, issue.created ?: 0L, issue.reporter, null, XdEventType.ADD)
            var resolved: Long? = null
            val history = i.list("history").sortedBy { millis(it.text("time")!!) }
            history.forEach { h ->
                val time = millis(h.text("time")!!)
                val author = h.text("author")?.let { HostData.user(it) } ?: issue.reporter
                val prototype = IssueFields.prototype(h.text("field")!!)
                val (removed, added) = listOf("removed", "added").map { k -> h.get(k)?.let { IssueFields.texts(it) }.orEmpty().map { IssueFields.value(prototype, it) } }
                if (prototype.type.isLink) {
                    event(issue, time, author, prototype.id, XdEventType.MODIFY_LINK) { e ->
                        removed.forEach { e.addLink(getRemovedLinkName(prototype.id), it as Entity) }
                        added.forEach { e.addLink(getAddedLinkName(prototype.id), it as Entity) }
                    }
                    if (prototype.type == singleStateFieldType && isResolved(removed) != isResolved(added)) {
                        val old = resolved
                        resolved = if (isResolved(added)) time else null
                        event(issue, time, author, "resolved", XdEventType.MODIFY_PROPERTY) { e ->
                            old?.let { e.setProperty(OLD_VALUE, it) }
                            resolved?.let { e.setProperty(NEW_VALUE, it) }
                        }
                    }
                } else {
                    event(issue, time, author, prototype.id, XdEventType.MODIFY_PROPERTY) { e ->
                        removed.firstOrNull()?.let { e.setProperty(OLD_VALUE, it as Comparable<*>) }
                        added.firstOrNull()?.let { e.setProperty(NEW_VALUE, it as Comparable<*>) }
                    }
                }
            }
            history.lastOrNull()?.let { h -> issue.updated = maxOf(issue.updated ?: 0L, millis(h.text("time")!!)) }
            if (history.any { IssueFields.prototype(it.text("field")!!).type == singleStateFieldType }) issue.resolved = resolved
        }
    }
}

/**
 * The host data key "history": its own projects (each with the names of the existing fields it has), group, users,
 * issues with their history, and time tracking, as the other sections read them.
 */
@Component
class HistoryProjectsSection : HostDataSection {
    override val order = 22

    override fun load(root: JsonNode) {
        val data = root.get("history") ?: return
        CoreSection.load(data)
        data.list("projects").forEach { p ->
            val project = HostData.project(p.text("key")!!)
            p.list("fields").map { IssueFields.prototype(it.asText()) }.forEach { prototype ->
                val bundle = prototype.instances.asSequence().mapNotNull { (it as? XdBundleProjectCustomField)?.bundle }.firstOrNull()
                if (bundle != null) XdBundleProjectCustomField.new { this.project = project; this.prototype = prototype; this.bundle = bundle }
                else XdProjectCustomField.new { this.project = project; this.prototype = prototype }
            }
        }
        IssueDataSection().load(data)
        HistoryDataSection().load(data)
        TimeTrackingDataSection().load(data)
    }
}
