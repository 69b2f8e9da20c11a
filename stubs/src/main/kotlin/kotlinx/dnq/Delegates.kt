// Stand-in for the entity DSL's property and link delegates (kotlinx.dnq): values live in the store entity under
// their database names; each delegate describes its link (target side, delete policies) to the model.
package kotlinx.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQueryImpl
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1
import kotlin.reflect.full.isSubclassOf

class XdPropMeta(
        val name: String,
        val dbName: String,
        val isLink: Boolean = false,
        val onDelete: OnDeletePolicy = OnDeletePolicy.CLEAR,
        val onTargetDelete: OnDeletePolicy = OnDeletePolicy.CLEAR,
        val opposite: String? = null,
        val oppositeToMany: Boolean = false,
        val required: Boolean = false)

/** What the delegates told about each entity type: its properties and links by Kotlin and database name. */
object XdMeta {
    private val byType = ConcurrentHashMap<String, ConcurrentHashMap<String, XdPropMeta>>()
    private val byClass = ConcurrentHashMap<Class<*>, ConcurrentHashMap<String, XdPropMeta>>()

    fun register(thisRef: XdEntity, meta: XdPropMeta) {
        byClass.getOrPut(thisRef.javaClass) { ConcurrentHashMap() }.putIfAbsent(meta.name, meta)
        byType.getOrPut(thisRef.entity.type) { ConcurrentHashMap() }.putIfAbsent(meta.dbName, meta)
    }

    /** A link the model metadata adds to a type whose class does not declare it (see ModelMetaDataImpl). */
    fun registerLink(entityType: String, meta: XdPropMeta) {
        byType.getOrPut(entityType) { ConcurrentHashMap() }[meta.dbName] = meta
    }

    fun linkMeta(entityType: String, dbName: String): XdPropMeta? = byType[entityType]?.get(dbName)
    fun links(entityType: String): Collection<XdPropMeta> = byType[entityType]?.values?.filter { it.isLink } ?: emptyList()
    fun required(entityType: String): Collection<XdPropMeta> = byType[entityType]?.values?.filter { it.required } ?: emptyList()

    fun dbName(thisRef: XdEntity, name: String) = byClass[thisRef.javaClass]?.get(name)?.dbName ?: name

    fun dbName(property: KProperty1<*, *>): String {
        val owner = ((property as? kotlin.jvm.internal.CallableReference)?.owner as? KClass<*>)?.java
        return byClass.entries.filter { owner == null || owner.isAssignableFrom(it.key) }
                .firstNotNullOfOrNull { it.value[property.name] }?.dbName ?: property.name
    }
}

abstract class XdDelegate<R : XdEntity, T> : ReadWriteProperty<R, T> {
    protected lateinit var meta: XdPropMeta
    protected abstract fun describe(property: KProperty<*>): XdPropMeta

    operator fun provideDelegate(thisRef: R, property: KProperty<*>): XdDelegate<R, T> {
        meta = describe(property)
        XdMeta.register(thisRef, meta)
        return this
    }
}

class XdPropertyDelegate<R : XdEntity, T>(
        private val dbName: String?,
        private val read: (Entity, String) -> T,
        private val write: (Entity, String, T) -> Unit,
        private val required: Boolean = false) : XdDelegate<R, T>() {
    override fun describe(property: KProperty<*>) = XdPropMeta(property.name, dbName ?: property.name, required = required)
    override fun getValue(thisRef: R, property: KProperty<*>): T = read(thisRef.entity, meta.dbName)
    override fun setValue(thisRef: R, property: KProperty<*>, value: T) = write(thisRef.entity, meta.dbName, value)
}

private fun <T : Comparable<*>> prop(default: (() -> T?)) = { e: Entity, n: String ->
    @Suppress("UNCHECKED_CAST")
    (e.getProperty(n) as T?) ?: default()
}

private fun setProp(e: Entity, n: String, v: Comparable<*>?) {
    if (v == null) e.deleteProperty(n) else e.setProperty(n, v)
}

fun <R : XdEntity> xdStringProp(dbName: String? = null) =
        XdPropertyDelegate<R, String?>(dbName, prop<String> { null }, ::setProp)

/**
 * Reading an unset value gives an empty string in this stub, unlike Xodus-DNQ, whose required
 * properties throw RequiredPropertyUndefinedException on such a read.
 */
fun <R : XdEntity> xdRequiredStringProp(dbName: String? = null) =
        XdPropertyDelegate<R, String>(dbName, { e, n -> prop<String> { "" }(e, n)!! }, ::setProp, true)

fun <R : XdEntity> xdBooleanProp(dbName: String? = null) =
        XdPropertyDelegate<R, Boolean>(dbName, { e, n -> prop<Boolean> { false }(e, n)!! }, ::setProp)

fun <R : XdEntity> xdIntProp(dbName: String? = null) =
        XdPropertyDelegate<R, Int>(dbName, { e, n -> prop<Int> { 0 }(e, n)!! }, ::setProp)

fun <R : XdEntity> xdLongProp(dbName: String? = null, required: Boolean = false) =
        XdPropertyDelegate<R, Long>(dbName, { e, n -> prop<Long> { 0L }(e, n)!! }, ::setProp, required)

/**
 * An unset value reads as 0 in this stub, where Xodus-DNQ throws
 * RequiredPropertyUndefinedException for a required property that has no value.
 */
fun <R : XdEntity> xdRequiredLongProp(dbName: String? = null) = xdLongProp<R>(dbName, true)

fun <R : XdEntity> xdNullableLongProp(dbName: String? = null) =
        XdPropertyDelegate<R, Long?>(dbName, prop<Long> { null }, ::setProp)

fun <R : XdEntity> xdNullableIntProp(dbName: String? = null) =
        XdPropertyDelegate<R, Int?>(dbName, prop<Int> { null }, ::setProp)

fun <R : XdEntity> xdFloatProp(dbName: String? = null) =
        XdPropertyDelegate<R, Float>(dbName, { e, n -> prop<Float> { 0f }(e, n)!! }, ::setProp)

fun <R : XdEntity> xdBlobProp(dbName: String? = null) = XdPropertyDelegate<R, InputStream?>(dbName,
        { e, n -> e.getBlob(n) }, { e, n, v -> if (v == null) e.deleteBlob(n) else e.setBlob(n, v) })

fun <R : XdEntity> xdBlobStringProp(dbName: String? = null) = XdPropertyDelegate<R, String?>(dbName,
        { e, n -> e.getBlobString(n) }, { e, n, v -> if (v == null) e.deleteBlob(n) else e.setBlobString(n, v) })

/** A to-one or to-many link; [opposite] names the link back on the target, which is kept in step. */
class XdLinkDelegate<R : XdEntity, T>(
        private val dbName: String?,
        private val onDelete: OnDeletePolicy,
        private val onTargetDelete: OnDeletePolicy,
        private val opposite: KProperty1<*, *>?,
        private val required: Boolean) : XdDelegate<R, T>() {

    override fun describe(property: KProperty<*>) = XdPropMeta(property.name, dbName ?: property.name, true, onDelete, onTargetDelete,
            opposite?.name, (opposite?.returnType?.classifier as? KClass<*>)?.isSubclassOf(kotlinx.dnq.query.XdQuery::class) ?: false, required)

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: R, property: KProperty<*>): T {
        val target = thisRef.entity.getLink(meta.dbName)
        // An empty required link throws IllegalStateException in this stub, while Xodus-DNQ throws
        // RequiredPropertyUndefinedException when such a link is read.
        if (target == null && required) throw IllegalStateException("Required link ${property.name} of ${thisRef.entity} is empty")
        return target?.toXd<XdEntity>() as T
    }

    override fun setValue(thisRef: R, property: KProperty<*>, value: T) = setLink(thisRef.entity, meta, (value as XdEntity?)?.entity)

    companion object {
        fun setLink(src: Entity, meta: XdPropMeta, target: Entity?) {
            val old = src.getLink(meta.dbName)
            if (old == target) return
            src.setLink(meta.dbName, target)
            val opp = meta.opposite ?: return
            if (old != null) { if (meta.oppositeToMany) old.deleteLink(opp, src) else if (old.getLink(opp) == src) old.setLink(opp, null) }
            target?.let { t -> if (meta.oppositeToMany) t.addLink(opp, src) else setLink(t, XdPropMeta(opp, opp), src) }
        }
    }
}

class XdManyLinkDelegate<R : XdEntity, T : XdEntity>(
        private val dbName: String?,
        private val onDelete: OnDeletePolicy,
        private val onTargetDelete: OnDeletePolicy,
        private val opposite: KProperty1<*, *>?) : ReadOnlyDelegate<R, XdMutableQuery<T>>() {
    override fun describe(property: KProperty<*>) = XdPropMeta(property.name, dbName ?: property.name, true, onDelete, onTargetDelete,
            opposite?.name, (opposite?.returnType?.classifier as? KClass<*>)?.isSubclassOf(kotlinx.dnq.query.XdQuery::class) ?: false)

    override fun getValue(thisRef: R, property: KProperty<*>): XdMutableQuery<T> = XdLinkQuery(thisRef.entity, meta)
}

abstract class ReadOnlyDelegate<R : XdEntity, T> : kotlin.properties.ReadOnlyProperty<R, T> {
    protected lateinit var meta: XdPropMeta
    protected abstract fun describe(property: KProperty<*>): XdPropMeta

    operator fun provideDelegate(thisRef: R, property: KProperty<*>): ReadOnlyDelegate<R, T> {
        meta = describe(property)
        XdMeta.register(thisRef, meta)
        return this
    }
}

class XdLinkQuery<T : XdEntity>(private val owner: Entity, private val meta: XdPropMeta) :
        XdQueryImpl<T>({ owner.getLinks(meta.dbName).asSequence() }), XdMutableQuery<T> {
    override fun add(element: T) {
        if (owner.addLink(meta.dbName, element.entity)) meta.opposite?.let { opp ->
            if (meta.oppositeToMany) element.entity.addLink(opp, owner) else XdLinkDelegate.setLink(element.entity, XdPropMeta(opp, opp, opposite = meta.dbName, oppositeToMany = true), owner)
        }
    }

    override fun remove(element: T) {
        val opp = meta.opposite
        if (owner.deleteLink(meta.dbName, element.entity) && opp != null) {
            if (meta.oppositeToMany) element.entity.deleteLink(opp, owner) else if (element.entity.getLink(opp) == owner) element.entity.setLink(opp, null)
        }
    }

    override fun clear() = owner.getLinks(meta.dbName).toList().forEach { remove(it.toXd()) }
}

/**
 * Here and in the xdLink1 and xdLink0_N builders below, onDelete and onTargetDelete default to
 * CLEAR in this stub, whereas Xodus-DNQ defaults both policies to FAIL.
 */
fun <R : XdEntity, T : XdEntity> xdLink0_1(entityType: XdEntityType<T>, dbPropertyName: String? = null,
                                           onDelete: OnDeletePolicy = OnDeletePolicy.CLEAR, onTargetDelete: OnDeletePolicy = OnDeletePolicy.CLEAR,
                                           onDeletePolicy: OnDeletePolicy? = null) =
        XdLinkDelegate<R, T?>(dbPropertyName, onDelete, onDeletePolicy ?: onTargetDelete, null, false)

fun <R : XdEntity, T : XdEntity> xdLink0_1(opposite: KProperty1<T, *>, dbPropertyName: String? = null,
                                           onDelete: OnDeletePolicy = OnDeletePolicy.CLEAR, onTargetDelete: OnDeletePolicy = OnDeletePolicy.CLEAR) =
        XdLinkDelegate<R, T?>(dbPropertyName, onDelete, onTargetDelete, opposite, false)

fun <R : XdEntity, T : XdEntity> xdLink1(entityType: XdEntityType<T>, dbPropertyName: String? = null,
                                         onDelete: OnDeletePolicy = OnDeletePolicy.CLEAR, onTargetDelete: OnDeletePolicy = OnDeletePolicy.CLEAR,
                                         onDeletePolicy: OnDeletePolicy? = null) =
        XdLinkDelegate<R, T>(dbPropertyName, onDelete, onDeletePolicy ?: onTargetDelete, null, true)

fun <R : XdEntity, T : XdEntity> xdLink1(opposite: KProperty1<T, *>, dbPropertyName: String? = null,
                                         onDelete: OnDeletePolicy = OnDeletePolicy.CLEAR, onTargetDelete: OnDeletePolicy = OnDeletePolicy.CLEAR) =
        XdLinkDelegate<R, T>(dbPropertyName, onDelete, onTargetDelete, opposite, true)

fun <R : XdEntity, T : XdEntity> xdLink0_N(entityType: XdEntityType<T>, dbPropertyName: String? = null,
                                           onDelete: OnDeletePolicy = OnDeletePolicy.CLEAR, onTargetDelete: OnDeletePolicy = OnDeletePolicy.CLEAR,
                                           dbOnDelete: OnDeletePolicy? = null) =
        XdManyLinkDelegate<R, T>(dbPropertyName, dbOnDelete ?: onDelete, onTargetDelete, null)

fun <R : XdEntity, T : XdEntity> xdLink0_N(opposite: KProperty1<T, *>, dbPropertyName: String? = null,
                                           onDelete: OnDeletePolicy = OnDeletePolicy.CLEAR, onTargetDelete: OnDeletePolicy = OnDeletePolicy.CLEAR) =
        XdManyLinkDelegate<R, T>(dbPropertyName, onDelete, onTargetDelete, opposite)

/** A child owned by this entity: deleting this entity deletes it. */
fun <R : XdEntity, T : XdEntity> xdChild0_1(opposite: KProperty1<T, R?>) =
        XdLinkDelegate<R, T?>(null, OnDeletePolicy.CASCADE, OnDeletePolicy.CLEAR, opposite, false)

fun <R : XdEntity, T : XdEntity> xdChild1(opposite: KProperty1<T, R?>) =
        XdLinkDelegate<R, T>(null, OnDeletePolicy.CASCADE, OnDeletePolicy.CLEAR, opposite, true)

/** The owner of this child: deleting the owner deletes this entity. */
fun <R : XdEntity, P : XdEntity> xdParent(opposite: KProperty1<P, R?>) =
        XdLinkDelegate<R, P>(null, OnDeletePolicy.CLEAR, OnDeletePolicy.CASCADE, opposite, true)
