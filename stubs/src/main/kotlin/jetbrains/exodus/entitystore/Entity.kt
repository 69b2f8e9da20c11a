// Stand-in for the host's entity store API (jetbrains.exodus.entitystore): entity ids, entities, entity iterables
// and query cancelling policies; the in-memory store is in InMemoryEntityStore.kt.
package jetbrains.exodus.entitystore

import java.io.InputStream

data class EntityId(val typeId: Int, val localId: Long) : Comparable<EntityId> {
    override fun compareTo(other: EntityId) = compareValuesBy(this, other, { it.typeId }, { it.localId })
    override fun toString() = "$typeId-$localId"
}

/**
 * Only iteration is offered here; the Xodus EntityIterable also has size, count, isEmpty,
 * getFirst, getLast and set operations such as intersect, union and minus.
 */
interface EntityIterable : Iterable<Entity>

class ListEntityIterable(private val source: () -> Iterator<Entity>) : EntityIterable {
    constructor(list: Iterable<Entity>) : this({ list.iterator() })
    override fun iterator() = source()
}

interface Entity {
    val id: EntityId
    val type: String
    /** Made in the current transaction and not yet flushed. */
    val isNew: Boolean
    fun toIdString(): String = id.toString()
    fun getProperty(name: String): Comparable<*>?
    fun setProperty(name: String, value: Comparable<*>): Boolean
    fun deleteProperty(name: String): Boolean
    fun getBlob(name: String): InputStream?
    fun setBlob(name: String, value: InputStream)
    fun getBlobString(name: String): String?
    fun setBlobString(name: String, value: String)
    fun deleteBlob(name: String): Boolean
    fun getLink(name: String): Entity?
    fun setLink(name: String, target: Entity?): Boolean
    fun addLink(name: String, target: Entity): Boolean
    fun deleteLink(name: String, target: Entity): Boolean
    fun deleteLinks(name: String)
    fun getLinks(name: String): EntityIterable
    fun getPropertyNames(): List<String>
    fun getLinkNames(): List<String>
    fun delete(): Boolean
}

class EntityRemovedInDatabaseException(type: String, id: EntityId) : RuntimeException("Entity $type $id was removed")

interface QueryCancellingPolicy {
    fun needToCancel(): Boolean
    fun doCancel()
}
