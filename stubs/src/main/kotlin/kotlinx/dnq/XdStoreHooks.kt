// Stand-in for what the entity DSL does on flush and delete: beforeFlush, the required values' constraints, the
// entity listeners, and the link delete policies (onDelete acts on the target when this entity is deleted;
// onTargetDelete on this entity when the target is deleted).
package kotlinx.dnq

import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.InMemoryEntityStore
import jetbrains.exodus.entitystore.StoreHooks
import jetbrains.exodus.entitystore.StoreTransaction
import kotlinx.dnq.link.OnDeletePolicy
import java.util.concurrent.CopyOnWriteArrayList

interface XdEntityListener<T : XdEntity> {
    fun getEntityType(): XdEntityType<T>
    fun addedSync(added: T) {}
    fun updatedSync(old: T, current: T) {}
    fun updatedAsync(old: T, current: T) {}
    fun removedSyncBeforeConstraints(removed: T) {}
}

object XdStoreHooks : StoreHooks {
    val listeners = CopyOnWriteArrayList<XdEntityListener<*>>()

    @Suppress("UNCHECKED_CAST")
    private fun listenersOf(entity: Entity) = listeners.filter { entity.type in XdModel.subtypes(it.getEntityType().entityType) && wrapped(entity) }
            .map { it as XdEntityListener<XdEntity> }

    /** Registered with a concrete class (old data may hold raw entities of a type that is abstract now). */
    private fun wrapped(entity: Entity) = XdModel[entity.type]?.let { !java.lang.reflect.Modifier.isAbstract(it.entityType.entityClass.modifiers) } ?: false

    override fun beforeFlush(tx: StoreTransaction, entity: Entity) {
        if (wrapped(entity)) entity.toXd<XdEntity>().beforeFlush()
    }

    override fun beforeDelete(tx: StoreTransaction, entity: Entity) {
        if (XdModel[entity.type] == null) return
        listenersOf(entity).forEach { it.removedSyncBeforeConstraints(entity.toXd()) }
        val owned = XdMeta.links(entity.type).filter { it.onDelete == OnDeletePolicy.CASCADE }
                .flatMap { entity.getLinks(it.dbName).toList() }
        val referring = InMemoryEntityStore.referrersOf(entity)
                .filter { (src, link) -> XdMeta.linkMeta(src.type, link)?.onTargetDelete == OnDeletePolicy.CASCADE }
                .map { it.first }
        // the entity goes first, so that what it owns no longer sees it
        tx.markDeleted(entity)
        (owned + referring).forEach { tx.delete(it) }
    }

    override fun flushed(tx: StoreTransaction, added: List<Entity>, updated: List<Pair<Entity, Entity>>) {
        (added + updated.map { it.second }).forEach(::checkRequired)
        added.forEach { e -> listenersOf(e).forEach { it.addedSync(e.toXd()) } }
        updated.forEach { (old, now) -> listenersOf(now).forEach { it.updatedSync(old.toXd(), now.toXd()) } }
    }

    /** A required link without a target, or a required property without a value, fails the flush. */
    private fun checkRequired(entity: Entity) {
        if (!wrapped(entity)) return
        entity.toXd<XdEntity>() // its delegates describe its type
        XdMeta.required(entity.type).firstOrNull { if (it.isLink) entity.getLink(it.dbName) == null else entity.getProperty(it.dbName) in listOf(null, "") }
                ?.let { throw ConstraintsValidationException("Required ${if (it.isLink) "link" else "property"} ${it.name} of ${entity.type} is empty") }
    }

    override fun committed(updated: List<Pair<Entity, Entity>>) {
        updated.forEach { (old, now) ->
            listenersOf(now).forEach { l -> InMemoryEntityStore.newTransactional { if (InMemoryEntityStore.entity(now.id) != null) l.updatedAsync(old.toXd(), now.toXd()) } }
        }
    }
}
