// Stand-in for the host's transient store and session (jetbrains.exodus.database) over the in-memory store.
package jetbrains.exodus.database

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.entitystore.InMemoryEntityStore
import jetbrains.exodus.entitystore.ListEntityIterable

class TransientStoreSession {
    fun getAll(entityType: String): EntityIterable = ListEntityIterable { InMemoryEntityStore.all(setOf(entityType)).iterator() }
    fun getEntity(id: EntityId): Entity = InMemoryEntityStore.entity(id) ?: throw jetbrains.exodus.entitystore.EntityRemovedInDatabaseException("?", id)
    fun toEntityId(id: String): EntityId = id.split("-").let { EntityId(it[0].toInt(), it[1].toLong()) }
    fun createPersistentEntityIterableWrapper(it: Iterable<Entity>): EntityIterable = ListEntityIterable(it.toList())
}

/**
 * This is a singleton object here, while in Xodus DNQ TransientEntityStore is an interface
 * implemented by a store instance.
 */
object TransientEntityStore {
    fun <T> transactional(block: (TransientStoreSession) -> T): T = InMemoryEntityStore.transactional { block(TransientStoreSession()) }

    fun deleteEntityTypeRefactoring(entityTypeName: String) {
        InMemoryEntityStore.all(setOf(entityTypeName)).toList().forEach { it.delete() }
    }
}
