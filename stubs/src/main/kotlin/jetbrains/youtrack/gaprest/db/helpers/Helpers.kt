// Stand-in for the host's REST link delegates (jetbrains.youtrack.gaprest.db.helpers): links of the stored entity
// seen as REST entities.
package jetbrains.youtrack.gaprest.db.helpers

import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.metadata.Accessors
import jetbrains.gap.resource.metadata.Delegate
import jetbrains.gap.resource.metadata.GapPropertyDelegate
import jetbrains.gap.resource.metadata.LinkMetaData
import jetbrains.gap.resource.metadata.NamedDelegate
import jetbrains.gap.resource.metadata.PropDelegate
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.LinkDatabaseEntities
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.resolve
import kotlinx.dnq.XdEntity
import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty

private fun entityOf(r: Any?) = (r as DatabaseEntity).entity

fun <R, T : DatabaseEntity> toOne(type: Class<T>) = Accessors<R, T?>(
        { r, _, n -> entityOf(r).getLink(n)?.let { XodusDatabase.wrap(type, it) } },
        { r, _, n, v -> entityOf(r).setLink(n, v?.let { resolve(it) }) })

fun <T : DatabaseEntity> directed(type: KClass<T>) = PropDelegate<Any?, T?>(toOne(type.java))

@Suppress("UNCHECKED_CAST")
fun <T : DatabaseEntity> directed(thisRef: DatabaseEntity, type: KClass<T>) = Delegate(directed(type) as PropDelegate<Any?, Any?>)

inline fun <S : XdEntity, T : XdEntity, reified W : DatabaseEntity> directed() = PropDelegate<Any?, W?>(toOne(W::class.java))

fun <T : DatabaseEntity> directed_enum(type: KClass<T>) = directed(type)

fun <T : DatabaseEntity> directed_enum(thisRef: DatabaseEntity, type: KClass<T>) = directed(thisRef, type)

fun <T : DatabaseEntity> directed_many(type: KClass<T>) = PropDelegate<Any?, Collection<T>>(Accessors(
        { r, _, n -> entityOf(r).getLinks(n).map { XodusDatabase.wrap(type.java, it) } },
        { r, _, n, v -> entityOf(r).deleteLinks(n); v.forEach { entityOf(r).addLink(n, resolve(it)) } }))

/** A collection link whose view the [factory] makes. */
@Suppress("UNCHECKED_CAST")
fun <S : DatabaseEntity, T : DatabaseEntity> directed_collection(type: KClass<T>, factory: (source: S, name: String, type: KClass<out T>) -> LinkDatabaseEntities<S, T>) =
        PropDelegate<S, Collection<T>>(Accessors({ r, _, n -> factory(r, n, type) },
                { r, _, n, v -> factory(r, n, type).let { view -> view.clear(); view.addAll(v) } }))

/** A to-many link whose targets link back through [opposite]. */
fun <S : DatabaseEntity, T : DatabaseEntity> bidir_many(type: KClass<T>, opposite: KMutableProperty1<T, S?>) = PropDelegate<S, Collection<T>>(Accessors(
        { r, _, n -> entityOf(r).getLinks(n).map { XodusDatabase.wrap(type.java, it) } },
        { r, _, n, v ->
            entityOf(r).getLinks(n).toList().forEach { it.setLink(opposite.name, null) }
            entityOf(r).deleteLinks(n)
            v.forEach { t -> resolve(t).let { e -> entityOf(r).addLink(n, e); e.setLink(opposite.name, entityOf(r)) } }
        }))

/** A to-one link whose target links back to this entity through its link [oppositeLinkName]. */
open class BidirWrapper<S, T : DatabaseEntity>(val type: Class<T>, val oppositeLinkName: String, val metaData: LinkMetaData) : GapPropertyDelegate<S, T?> {
    open val toMany = false
    override fun getValue(thisRef: S, property: KProperty<*>): T? = entityOf(thisRef).getLink(metaData.name ?: property.name)?.let { XodusDatabase.wrap(type, it) }
    override fun setValue(thisRef: S, property: KProperty<*>, value: T?) {
        val self = entityOf(thisRef)
        val name = metaData.name ?: property.name
        self.getLink(name)?.let { old -> if (toMany) old.deleteLink(oppositeLinkName, self) else old.setLink(oppositeLinkName, null) }
        val target = value?.let { resolve(it) }
        self.setLink(name, target)
        target?.let { if (toMany) it.addLink(oppositeLinkName, self) else it.setLink(oppositeLinkName, self) }
    }
}

class BidirFromManyWrapper<S, T : DatabaseEntity>(type: Class<T>, oppositeLinkName: String, metaData: LinkMetaData) :
        BidirWrapper<S, T>(type, oppositeLinkName, metaData) {
    override val toMany = true
}

/** A child held by this entity; the child links back through [parentProperty]. */
open class ChildWrapper<S, T : DatabaseEntity>(val type: Class<T>, val parentProperty: KMutableProperty1<T, S?>) : GapPropertyDelegate<S, T?> {
    fun getRawValue(property: KProperty<*>, thisRef: S): Entity? = entityOf(thisRef).getLink(property.name)

    override fun getValue(thisRef: S, property: KProperty<*>): T? = getRawValue(property, thisRef)?.let { XodusDatabase.wrap(type, it) }

    override fun setValue(thisRef: S, property: KProperty<*>, value: T?) {
        val target = value?.let { resolve(it) }
        entityOf(thisRef).setLink(property.name, target)
        target?.setLink(parentProperty.name, entityOf(thisRef))
    }
}

inline fun <S : XdEntity, T : XdEntity, reified W : DatabaseEntity> child_wrapper(parentProperty: KMutableProperty1<W, *>): GapPropertyDelegate<Any?, W?> =
        ChildAt(W::class.java, parentProperty.name)

/** The child link of an entity, kept under the delegate's database name. */
class ChildAt<W : DatabaseEntity>(private val type: Class<W>, private val parentLink: String) : GapPropertyDelegate<Any?, W?>, NamedDelegate {
    override fun getValue(thisRef: Any?, property: KProperty<*>): W? = entityOf(thisRef).getLink(linkName(property))?.let { XodusDatabase.wrap(type, it) }
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: W?) {
        val target = value?.let { resolve(it) }
        entityOf(thisRef).setLink(linkName(property), target)
        target?.setLink(parentLink, entityOf(thisRef))
    }

    override var name: String? = null
    private fun linkName(property: KProperty<*>) = name ?: property.name
}

/** The parent of a child, through the parent's child property. */
fun <P : DatabaseEntity, C> parent(parentProperty: KMutableProperty1<P, C?>) = PropDelegate<C, P?>(Accessors(
        { r, p, _ -> entityOf(r).getLink(p.name)?.let { XodusDatabase.wrap(parentType(parentProperty), it) } },
        { r, p, _, v -> entityOf(r).setLink(p.name, v?.let { resolve(it) }) }))

@Suppress("UNCHECKED_CAST")
private fun <P : DatabaseEntity> parentType(property: KMutableProperty1<P, *>) =
        ((property as kotlin.jvm.internal.CallableReference).owner as KClass<P>).java

fun <P : DatabaseEntity, C> parent_wrapper(type: Class<P>, childProperty: KMutableProperty1<P, C?>): GapPropertyDelegate<C, P?> = object : GapPropertyDelegate<C, P?> {
    override fun getValue(thisRef: C, property: KProperty<*>): P? = entityOf(thisRef).getLink(property.name)?.let { XodusDatabase.wrap(type, it) }
    override fun setValue(thisRef: C, property: KProperty<*>, value: P?) {
        entityOf(thisRef).setLink(property.name, value?.let { resolve(it) })
    }
}

inline fun <reified T : DatabaseEntity> Entity?.kt(): T? = this?.let { XodusDatabase.wrap(T::class.java, it) }
