// Stand-in for the entity DSL's utilities (kotlinx.dnq.util): change tracking and mapping names.
package kotlinx.dnq.util

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.EntityState
import jetbrains.exodus.entitystore.InMemoryEntityStore
import jetbrains.exodus.entitystore.StoreEntity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdMeta
import kotlinx.dnq.XdModel
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.XdQueryImpl
import java.lang.reflect.Modifier
import kotlin.reflect.KProperty1

class XdHierarchyNode(val entityType: XdEntityType<*>) {
    internal val constructor by lazy { entityType.entityClass.getConstructor(Entity::class.java) }

    val parent: XdHierarchyNode?
        get() = generateSequence(entityType.entityClass.superclass) { it.superclass }
                .mapNotNull { c -> runCatching { c.getField("Companion").get(null) as? XdEntityType<*> }.getOrNull() }
                .firstOrNull()?.let { XdModel[it.entityType] }

    /** Builds one detached instance so that its delegates describe the type's properties and links. */
    internal fun probe() {
        if (Modifier.isAbstract(entityType.entityClass.modifiers)) return
        runCatching { constructor.newInstance(ProbeEntity(entityType.entityType)) }
    }
}

private class ProbeEntity(type: String) : StoreEntity(EntityId(-1, -1), type) {
    override val state = EntityState(type)
}

fun <T : XdEntity> T.hasChanges(property: KProperty1<T, *>): Boolean {
    val tx = InMemoryEntityStore.currentTransaction ?: return false
    val now = (if (tx.isChanged(entity.id)) tx.stateOf(entity.id) else null) ?: return false
    val old = tx.original(entity.id)
    val db = XdMeta.dbName(this, property.name)
    if (old == null) return now.props[db] != null || !now.links[db].isNullOrEmpty() || now.blobs[db] != null
    return old.props[db] != now.props[db] || old.links[db].orEmpty() != now.links[db].orEmpty() || !(old.blobs[db] contentEquals now.blobs[db])
}

private fun <R : XdEntity> R.linkDiff(property: KProperty1<R, *>, added: Boolean): Sequence<Entity> {
    val tx = InMemoryEntityStore.currentTransaction ?: return emptySequence()
    val now = (if (tx.isChanged(entity.id)) tx.stateOf(entity.id) else null) ?: return emptySequence()
    val old = tx.original(entity.id)
    val db = XdMeta.dbName(this, property.name)
    val o = old?.links?.get(db) ?: emptySet()
    val n = now.links[db] ?: emptySet()
    return (if (added) n - o else o - n).asSequence().mapNotNull { InMemoryEntityStore.entity(it) ?: tombstone(it) }
}

private fun tombstone(id: EntityId): Entity? = InMemoryEntityStore.currentTransaction?.original(id)?.let { jetbrains.exodus.entitystore.OldEntity(id, it) }

fun <R : XdEntity, T : XdEntity> R.getAddedLinks(property: KProperty1<R, XdMutableQuery<T>>): XdQuery<T> =
        linkDiff(property, true).toList().let { l -> XdQueryImpl { l.asSequence() } }

fun <R : XdEntity, T : XdEntity> R.getRemovedLinks(property: KProperty1<R, XdMutableQuery<T>>): XdQuery<T> =
        linkDiff(property, false).toList().let { l -> XdQueryImpl { l.asSequence() } }

fun <R : XdEntity> KProperty1<R, *>.getDBName(): String = XdMeta.dbName(this)
