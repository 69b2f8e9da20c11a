// Stand-in for the host REST framework's delegates (jetbrains.gap.resource.metadata). A delegate of a detached
// entity keeps the given value; otherwise it reads and writes through its accessors.
package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

class LinkMetaData(val name: String? = null, val resourceFactory: Any? = null)

class PropertyMetaData(val name: String? = null)

fun simple() = PropertyMetaData()

/** Accessors of one property of an attached entity; [name] is the stored name. */
open class Accessors<R, V>(val get: (R, KProperty<*>, String) -> V, val set: ((R, KProperty<*>, String, V) -> Unit)? = null)

/** A typed property delegate; detached entities keep their values. */
open class PropDelegate<R, V>(private val accessors: Accessors<R, V>, private val dbName: String? = null, private val computed: Boolean = false) :
        ReadWriteProperty<R, V> {
    fun by(name: String) = PropDelegate(accessors, name, computed)

    private fun detached(thisRef: R) = (thisRef as? Entity)?.let { it.isDetached || (!computed && !isStored(it)) } ?: false

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: R, property: KProperty<*>): V =
            if (detached(thisRef)) (thisRef as Entity).detachedValues[property.name] as V else accessors.get(thisRef, property, dbName ?: property.name)

    override fun setValue(thisRef: R, property: KProperty<*>, value: V) {
        if (detached(thisRef)) {
            (thisRef as Entity).detachedValues[property.name] = value
            thisRef.providedProperties.add(property.name)
        } else {
            (accessors.set ?: throw IllegalStateException("${property.name} is read-only"))(thisRef, property, dbName ?: property.name, value)
        }
    }

    companion object {
        /** An entity that is not stored keeps its simple values itself. */
        var isStored: (Entity) -> Boolean = { false }
    }
}

/** An untyped delegate held in a field: `val x: T by delegateField`. */
class Delegate(private val typed: PropDelegate<Any?, Any?>) {
    @Suppress("UNCHECKED_CAST")
    operator fun <V> getValue(thisRef: Any?, property: KProperty<*>): V = typed.getValue(thisRef, property) as V
    operator fun <V> setValue(thisRef: Any?, property: KProperty<*>, value: V) = typed.setValue(thisRef, property, value)
}

typealias ReadOnlyDelegate = Delegate

/** A delegate that takes the stored name given with `by`. */
interface NamedDelegate {
    var name: String?
}

@Suppress("UNCHECKED_CAST")
fun <R, V> custom(delegate: GapPropertyDelegate<*, *>): Accessors<R, V> = (delegate as GapPropertyDelegate<R, V>).let { d ->
    fun named(p: KProperty<*>, n: String) = (d as? NamedDelegate)?.let { if (n != p.name) it.name = n }
    Accessors({ r, p, n -> named(p, n); d.getValue(r, p) }, { r, p, n, v -> named(p, n); d.setValue(r, p, v) })
}

fun <R, V> stored(read: (jetbrains.exodus.entitystore.Entity, String) -> V, write: (jetbrains.exodus.entitystore.Entity, String, V) -> Unit) =
        Accessors<R, V>({ r, _, n -> read(storedEntity(r), n) }, { r, _, n, v -> write(storedEntity(r), n, v) })

/** The stored entity behind a REST entity; the database layer installs it. */
var storedEntity: (Any?) -> jetbrains.exodus.entitystore.Entity = { throw IllegalStateException("$it is not stored") }

private fun setProp(e: jetbrains.exodus.entitystore.Entity, n: String, v: Comparable<*>?) {
    if (v == null) e.deleteProperty(n) else e.setProperty(n, v)
}

@Suppress("UNCHECKED_CAST")
private fun <R, V> prop(default: V) = stored<R, V>({ e, n -> (e.getProperty(n) ?: e.getBlobString(n) ?: default) as V }, { e, n, v -> setProp(e, n, v as Comparable<*>?) })

fun string() = PropDelegate<Any?, String?>(prop(null))
fun long() = PropDelegate<Any?, Long>(prop(0L))
fun integer() = PropDelegate<Any?, Int>(prop(0))
fun boolean() = PropDelegate<Any?, Boolean>(prop(false))
fun long_nullable() = PropDelegate<Any?, Long?>(prop(null))

@Suppress("UNCHECKED_CAST")
private fun untyped(d: PropDelegate<*, *>) = Delegate(d as PropDelegate<Any?, Any?>)

fun string(thisRef: Entity) = untyped(string())
fun long_nullable(thisRef: Entity) = untyped(long_nullable())

fun <R, V> delegate(factory: () -> GapPropertyDelegate<R, V>) = PropDelegate<R, V>(custom(factory()), computed = true)
fun delegate(thisRef: Entity, factory: () -> GapPropertyDelegate<*, *>) = untyped(PropDelegate<Any?, Any?>(custom(factory()), computed = true))

@Suppress("UNCHECKED_CAST")
fun <V, R> nullableDelegate(thisRef: R? = null, wrapper: () -> GapPropertyDelegate<in R, out V>) = PropDelegate<R, V>(custom(wrapper()), computed = true)

fun <R, V> editableDelegate(factory: R.() -> V) = PropDelegate<R, V>(Accessors({ r, _, _ -> r.factory() }), computed = true)
fun <R, V> readOnlyDelegate(factory: R.() -> V) = PropDelegate<R, V>(Accessors({ r, _, _ -> r.factory() }), computed = true)
fun <R : Entity> readOnlyDelegate(thisRef: R, factory: R.() -> Any?) = untyped(readOnlyDelegate<R, Any?>(factory))

abstract class PropertyDelegate<R, V>(val metaData: PropertyMetaData = simple()) : GapPropertyDelegate<R, V> {
    fun name(property: KProperty<*>): String = metaData.name ?: property.name
}

/** A REST entity that is built in memory by code (report data, rows), never stored. */
abstract class DelegateProvider<T> : Entity() {
    fun <R, V> doCreateNullableDelegate() = PropDelegate<R, V?>(Accessors({ r, p, _ -> (r as Entity).detachedValues[p.name] as V? },
            { r, p, _, v -> (r as Entity).detachedValues[p.name] = v }))
}

/** A to-many link seen through the collection view the [factory] makes. */
class OneWayDelegateImpl<R, T : Any>(private val factory: (source: R, name: String, type: KClass<out T>) -> jetbrains.youtrack.gaprest.db.LinkDatabaseEntities<*, T>,
                                    private val type: KClass<T>, val metaData: LinkMetaData) : GapPropertyDelegate<R, Collection<T>>, NamedDelegate {
    override var name: String? = metaData.name
    override fun getValue(thisRef: R, property: KProperty<*>): Collection<T> = factory(thisRef, name ?: property.name, type)
    override fun setValue(thisRef: R, property: KProperty<*>, value: Collection<T>) {
        factory(thisRef, name ?: property.name, type).let { view -> view.clear(); view.addAll(value) }
    }
}
