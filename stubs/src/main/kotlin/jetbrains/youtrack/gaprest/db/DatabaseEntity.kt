// Stand-in for the host's REST entities backed by stored entities (jetbrains.youtrack.gaprest.db).
package jetbrains.youtrack.gaprest.db

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException
import jetbrains.exodus.entitystore.InMemoryEntityStore
import jetbrains.gap.resource.metadata.GapPropertyDelegate
import jetbrains.gap.resource.metadata.PropDelegate
import jetbrains.gap.resource.metadata.storedEntity
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

abstract class DatabaseEntity : jetbrains.gap.resource.Entity() {
    private var stored: Entity? = null

    /** The stored entity; a detached entity has none until it is saved. */
    open val entity: Entity get() = stored ?: throw IllegalStateException("${javaClass.simpleName} is not stored")

    val isAttached: Boolean get() = stored != null
    override val isDetached: Boolean get() = stored == null

    override val id: String get() = stored?.toIdString() ?: super.id

    fun attach(entity: Entity) = apply { stored = entity }

    open fun delete() {
        entity.delete()
    }

    override fun equals(other: Any?) = other is DatabaseEntity && stored != null && other.stored == stored
    override fun hashCode() = stored?.hashCode() ?: System.identityHashCode(this)

    companion object {
        init {
            PropDelegate.isStored = { it is DatabaseEntity && it.isAttached }
            storedEntity = { (it as DatabaseEntity).entity }
        }
    }
}

object XodusDatabase {
    init {
        DatabaseEntity
    }

    fun <T> wrap(type: Class<T>, entity: Entity): T = type.getDeclaredConstructor().let {
        it.isAccessible = true
        (it.newInstance() as DatabaseEntity).attach(entity)
    }.let { type.cast(it) }

    fun <T : Any> wrap(type: KClass<T>, entity: Entity): T = wrap(type.java, entity)

    fun entityById(id: String): Entity? = runCatching { TransientStoreSession().getEntity(TransientStoreSession().toEntityId(id)) }.getOrNull()
}

fun <T : DatabaseEntity> TransientEntityStore.find(type: Class<T>, id: String): T =
        XodusDatabase.wrap(type, XodusDatabase.entityById(id) ?: throw EntityRemovedInDatabaseException(type.simpleName, TransientStoreSession().toEntityId(id)))

val TransientEntityStore.session: TransientStoreSession get() = TransientStoreSession()

/** A collection view of a link, whose elements are wrapped as REST entities. */
open class LinkDatabaseEntities<S : DatabaseEntity, T : Any>(val source: S, val name: String, val entityType: KClass<out T>) : AbstractMutableCollection<T>() {
    open val iterable: Iterable<Entity> get() = source.entity.getLinks(name)

    @Suppress("UNCHECKED_CAST")
    open fun wrapTarget(type: KClass<out T>, entity: Entity): T = XodusDatabase.wrap(type.java as Class<T>, entity)

    override val size: Int get() = iterable.count()
    override fun iterator(): MutableIterator<T> = iterable.map { wrapTarget(entityType, it) }.toMutableList().iterator()
    override fun add(element: T): Boolean = source.entity.addLink(name, jetbrains.youtrack.gaprest.db.util.resolve(element as DatabaseEntity))
    override fun remove(element: T): Boolean = source.entity.deleteLink(name, (element as DatabaseEntity).entity)
    override fun clear() = source.entity.deleteLinks(name)
}
