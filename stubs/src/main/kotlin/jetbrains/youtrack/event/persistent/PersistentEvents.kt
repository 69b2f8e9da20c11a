// Stand-in for the host's persistent issue history (jetbrains.youtrack.event.persistent): one event entity per
// change of an issue, linked to the issue and, for link members, to the values the change removed and added.
package jetbrains.youtrack.event.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.enum_.XdEnumEntityType
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdStringProp

class XdEventType(entity: Entity) : XdEnumEntity(entity) {
    companion object : XdEnumEntityType<XdEventType>("EventType", LegacyStoreContainer) {
        val ADD by enumField {}
        val MODIFY_PROPERTY by enumField {}
        val MODIFY_LINK by enumField {}
    }
}

abstract class XdAbstractEvent(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdAbstractEvent>("AbstractEvent", LegacyStoreContainer)

    var timestamp by xdLongProp()
    var memberName by xdStringProp()
    var type by xdLink0_1(XdEventType)
    var author by xdLink0_1(XdUser)
    var issue by xdLink1(XdIssue, AbstractPersistentEventImpl.getTargetAssociationName("Issue"), onTargetDelete = OnDeletePolicy.CASCADE)
}

class XdRealEvent(entity: Entity) : XdAbstractEvent(entity) {
    companion object : XdNaturalEntityType<XdRealEvent>("RealEvent", LegacyStoreContainer)
}

/** An event read from its entity: link members keep their values in links named after the member, properties in "oldValue"/"newValue". */
open class AbstractPersistentEventImpl(val entity: Entity) : Event {
    override val timestamp: Long get() = entity.getProperty("timestamp") as Long
    override val memberName: String? get() = entity.getProperty("memberName") as String?
    override val type: Entity? get() = entity.getLink("type")
    override val addedLinks: Iterable<Entity> get() = memberName?.let { entity.getLinks(getAddedLinkName(it)).toList() } ?: emptyList()
    override val removedLinks: Iterable<Entity> get() = memberName?.let { entity.getLinks(getRemovedLinkName(it)).toList() } ?: emptyList()
    override val newPropertyValue: Any? get() = entity.getProperty(NEW_VALUE)

    companion object {
        const val OLD_VALUE = "oldValue"
        const val NEW_VALUE = "newValue"

        fun getAddedLinkName(member: String) = "added:$member"
        fun getRemovedLinkName(member: String) = "removed:$member"
        fun getTargetAssociationName(entityType: String) = "target$entityType"
    }
}
