// Stand-in for the host's event rollback service (jetbrains.youtrack.event.rollback): an issue's history, newest
// first, from its persistent events. The forms for one member show the issue's creation as an event that sets the
// member's first value (the value its oldest change removed, or the current value when it never changed).
package jetbrains.youtrack.event.rollback

import jetbrains.charisma.customfields.persistence.CustomFieldType
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.EntityState
import jetbrains.exodus.entitystore.InMemoryEntityStore
import jetbrains.exodus.entitystore.OldEntity
import jetbrains.exodus.query.LinkEqual
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventSelector
import jetbrains.youtrack.event.persistent.AbstractPersistentEventImpl
import jetbrains.youtrack.event.persistent.AbstractPersistentEventImpl.Companion.NEW_VALUE
import jetbrains.youtrack.event.persistent.AbstractPersistentEventImpl.Companion.OLD_VALUE
import jetbrains.youtrack.event.persistent.AbstractPersistentEventImpl.Companion.getAddedLinkName
import jetbrains.youtrack.event.persistent.AbstractPersistentEventImpl.Companion.getRemovedLinkName
import jetbrains.youtrack.event.persistent.AbstractPersistentEventImpl.Companion.getTargetAssociationName
import jetbrains.youtrack.event.persistent.XdAbstractEvent
import jetbrains.youtrack.event.persistent.XdEventType
import jetbrains.youtrack.event.persistent.XdRealEvent
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.toXd

object EventRollbackService {
    private val target = getTargetAssociationName("Issue")

    /** Every event of the issue, its creation included. */
    fun reconstructInMemoryReversedEvents(issue: Entity): Iterable<Event> = newestFirst(stored(issue)).map { AbstractPersistentEventImpl(it) }

    fun reconstructInMemoryReversedEvents(issue: Entity, memberName: String): Iterable<Event> =
            reconstructInMemoryReversedEvents(EventSelector(issue, XdAbstractEvent::memberName eq memberName))

    fun reconstructInMemoryReversedEvents(selector: EventSelector): Iterable<Event> {
        val stored = newestFirst(stored(selector.issue))
        return (stored + firstValues(selector.issue, stored)).filter { selector.filter.matches(it) }.map { AbstractPersistentEventImpl(it) }
    }

    private fun stored(issue: Entity) = XdRealEvent.query(LinkEqual(target, issue)).asSequence().map { it.entity }.toList()

    private fun newestFirst(events: List<Entity>) =
            events.withIndex().sortedWith(compareByDescending<IndexedValue<Entity>> { it.value.getProperty("timestamp") as Long }.thenByDescending { it.index }).map { it.value }

    /** After the stored events: one in-memory event per member of the issue (its project's custom fields and "resolved") at the creation time. */
    private fun firstValues(issue: Entity, newestFirst: List<Entity>): List<Entity> {
        val xdIssue = issue.toXd<XdIssue>()
        val oldestFirst = newestFirst.reversed()
        val created = xdIssue.created ?: oldestFirst.firstOrNull()?.getProperty("timestamp") as Long? ?: 0L
        val members = XdCustomFieldPrototype.all().asSequence().filter { it.getProjectCustomField(xdIssue.project) != null }
                .map { it.id to it }.toList() + ("resolved" to null)
        return members.mapIndexed { i, (member, prototype) ->
            val oldest = oldestFirst.firstOrNull { it.getProperty("memberName") == member }
            val state = EntityState(XdRealEvent.entityType)
            state.props["timestamp"] = created
            state.props["memberName"] = member
            state.links[target] = linkedSetOf(issue.id)
            if (prototype != null && prototype.type.isLink) {
                val values = oldest?.getLinks(getRemovedLinkName(member)) ?: issue.getLinks(CustomFieldType.valueName(prototype.entity))
                state.links[getAddedLinkName(member)] = values.mapTo(LinkedHashSet()) { it.id }
                state.links["type"] = linkedSetOf(XdEventType.MODIFY_LINK.entity.id)
            } else {
                val value = if (oldest != null) oldest.getProperty(OLD_VALUE) else issue.getProperty(prototype?.let { CustomFieldType.valueName(it.entity) } ?: member)
                value?.let { state.props[NEW_VALUE] = it }
                state.links["type"] = linkedSetOf(XdEventType.MODIFY_PROPERTY.entity.id)
            }
            OldEntity(EntityId(InMemoryEntityStore.typeId(XdRealEvent.entityType), -1L - i), state)
        }
    }
}

val eventRollbackService get() = EventRollbackService

@JvmName("eventRollbackServiceOf")
fun getEventRollbackService() = EventRollbackService
