// Stand-in for the host's issue history API (jetbrains.youtrack.api.events): an event is one change of an issue
// (or its creation), with the values a link lost and gained or the property's new value.
package jetbrains.youtrack.api.events

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.NodeBase

interface Event {
    val timestamp: Long
    /** The changed member: a custom field prototype id or a property name; null for the creation. */
    val memberName: String?
    /** The event type (an XdEventType entity). */
    val type: Entity?
    val addedLinks: Iterable<Entity>
    val removedLinks: Iterable<Entity>
    val newPropertyValue: Any?
}

/** A kind of event, such as the creation of an issue. */
interface EventCategory {
    fun match(event: Event): Boolean
}

/** The events of [issue] that [filter] (a query on the persistent events) accepts. */
class EventSelector(val issue: Entity, val filter: NodeBase)
