// Stand-in for the entity DSL's queries (kotlinx.dnq.query): lazy sequences over the in-memory store, with
// filters run on the real values of each entity.
package kotlinx.dnq.query

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.entitystore.ListEntityIterable
import jetbrains.exodus.query.NodeBase
import jetbrains.exodus.query.Predicate
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel
import kotlinx.dnq.toXd
import kotlin.reflect.KProperty1

interface XdQuery<out T : XdEntity> {
    val entityIterable: EntityIterable
}

interface XdMutableQuery<T : XdEntity> : XdQuery<T> {
    fun add(element: T)
    fun remove(element: T)
    fun clear()
    fun addAll(elements: Sequence<T>) = elements.forEach { add(it) }
    fun addAll(elements: Iterable<T>) = elements.forEach { add(it) }
}

open class XdQueryImpl<T : XdEntity>(private val source: () -> Sequence<Entity>) : XdQuery<T> {
    override val entityIterable: EntityIterable get() = ListEntityIterable { source().iterator() }
}

private fun <T : XdEntity> query(source: () -> Sequence<Entity>): XdQuery<T> = XdQueryImpl(source)
private val XdQuery<*>.entities get() = entityIterable.asSequence()

class XdSearchingNode(val value: Boolean)

/** Receiver of filter clauses: each comparison is evaluated on the entity at hand. */
object FilteringContext {
    infix fun <T> T?.eq(value: T?) = XdSearchingNode(this == value)
    infix fun <T> T?.ne(value: T?) = XdSearchingNode(this != value)
    infix fun String?.startsWith(value: String?): XdSearchingNode = XdSearchingNode(this != null && value != null && this.regionMatches(0, value, 0, value.length))
    infix fun <T : Comparable<T>> T?.between(range: Pair<T, T>) = XdSearchingNode(this != null && this >= range.first && this <= range.second)
    infix fun <T : Comparable<T>> T?.gt(value: T) = XdSearchingNode(this != null && this > value)
    infix fun <T : Comparable<T>> T?.lt(value: T) = XdSearchingNode(this != null && this < value)
    infix fun XdSearchingNode.and(other: XdSearchingNode) = XdSearchingNode(value && other.value)
    infix fun XdSearchingNode.or(other: XdSearchingNode) = XdSearchingNode(value || other.value)
}

/**
 * The clause runs on every entity with its real values, so any Kotlin code works in it and both
 * sides of and/or are always computed; kotlinx.dnq instead calls the clause once to build a
 * database query.
 */
fun <T : XdEntity> XdQuery<T>.filter(clause: FilteringContext.(T) -> XdSearchingNode): XdQuery<T> =
        query { entities.filter { FilteringContext.clause(it.toXd()).value } }

fun <T : XdEntity> XdEntityType<T>.filter(clause: FilteringContext.(T) -> XdSearchingNode): XdQuery<T> = all().filter(clause)

fun <T : XdEntity> XdQuery<T>.query(node: NodeBase): XdQuery<T> = query { entities.filter { node.matches(it) } }
fun <T : XdEntity> XdEntityType<T>.query(node: NodeBase): XdQuery<T> = all().query(node)

@Suppress("UNCHECKED_CAST")
private fun <R> Entity.xd(): R = toXd<XdEntity>() as R

infix fun <R : XdEntity, T> KProperty1<R, T?>.eq(value: T?): NodeBase = Predicate { get(it.xd()) == value }
infix fun <R : XdEntity, T> KProperty1<R, T?>.ne(value: T?): NodeBase = Predicate { get(it.xd()) != value }
infix fun <R : XdEntity, V : Comparable<V>> KProperty1<R, V?>.ge(value: V): NodeBase = Predicate { get(it.xd())?.let { v -> v >= value } ?: false }
infix fun <R : XdEntity, V : Comparable<V>> KProperty1<R, V?>.le(value: V): NodeBase = Predicate { get(it.xd())?.let { v -> v <= value } ?: false }
infix fun <R : XdEntity, T : XdEntity> KProperty1<R, XdMutableQuery<T>>.contains(value: T): NodeBase = Predicate { get(it.xd()).contains(value) }

fun <T : XdEntity> XdQuery<T>.asSequence(): Sequence<T> = entities.map { it.toXd() }
fun <T : XdEntity> XdQuery<T>.asIterable(): Iterable<T> = asSequence().asIterable()
operator fun <T : XdEntity> XdQuery<T>.iterator(): Iterator<T> = asSequence().iterator()
fun <T : XdEntity> XdQuery<T>.toList(): List<T> = asSequence().toList()
fun <T : XdEntity> XdQuery<T>.toMutableList(): MutableList<T> = asSequence().toMutableList()
fun <T : XdEntity> XdQuery<T>.toSet(): Set<T> = asSequence().toSet()
fun <T : XdEntity> XdQuery<T>.first(): T = asSequence().first()
fun <T : XdEntity> XdQuery<T>.firstOrNull(): T? = asSequence().firstOrNull()
fun <T : XdEntity> XdQuery<T>.singleOrNull(): T? = asSequence().singleOrNull()
fun <T : XdEntity> XdQuery<T>?.size(): Int = this?.entities?.count() ?: 0
operator fun <T : XdEntity> XdQuery<T>.contains(entity: T?): Boolean = entity != null && entities.any { it == entity.entity }

val <T : XdEntity> XdQuery<T>?.isEmpty: Boolean get() = this == null || entities.none()
val <T : XdEntity> XdQuery<T>?.isNotEmpty: Boolean get() = !isEmpty
@JvmName("isEmptyFun")
fun <T : XdEntity> XdQuery<T>?.isEmpty(): Boolean = isEmpty
@JvmName("isNotEmptyFun")
fun <T : XdEntity> XdQuery<T>?.isNotEmpty(): Boolean = isNotEmpty

fun <T : XdEntity> Iterable<Entity>?.asQuery(entityType: XdEntityType<T>): XdQuery<T> =
        this?.let { src -> query { src.asSequence() } } ?: entityType.emptyQuery()

fun <T : XdEntity> XdEntityType<T>.emptyQuery(): XdQuery<T> = query { emptySequence() }
@JvmName("emptyQueryOf")
fun <T : XdEntity> emptyQuery(entityType: XdEntityType<T>): XdQuery<T> = entityType.emptyQuery()

fun <T : XdEntity> XdEntityType<T>.queryOf(vararg elements: T?): XdQuery<T> = elements.filterNotNull().let { l -> query { l.asSequence().map { it.entity } } }

fun <S : XdEntity, T : XdEntity> XdQuery<S>.mapDistinct(mapping: (S) -> T?): XdQuery<T> =
        query { asSequence().mapNotNull { mapping(it)?.entity }.distinct() }

fun <S : XdEntity, T : XdEntity> XdQuery<S>.mapDistinct(property: KProperty1<S, T?>): XdQuery<T> = mapDistinct { property.get(it) }

infix fun <S : XdEntity, T : XdEntity> XdQuery<S>.flatMapDistinct(mapping: (S) -> XdQuery<T>): XdQuery<T> =
        query { asSequence().flatMap { mapping(it).entities }.distinct() }

/**
 * targetType is not used, and the linked entities are not checked for type; in kotlinx.dnq,
 * targetType gives the type of the resulting query.
 */
fun <S : XdEntity, T : XdEntity> XdQuery<S>.flatMapDistinct(dbFieldName: String, targetType: XdEntityType<T>): XdQuery<T> =
        query { entities.flatMap { it.getLinks(dbFieldName).asSequence() }.distinct() }

infix fun <T : XdEntity, S : T> XdQuery<T>.filterIsInstance(entityType: XdEntityType<S>): XdQuery<S> =
        query { XdModel.subtypes(entityType.entityType).let { types -> entities.filter { it.type in types } } }

infix fun <T : XdEntity> XdQuery<T>.intersect(that: XdQuery<T>): XdQuery<T> = query { that.entities.toSet().let { s -> entities.filter { it in s } } }
infix fun <T : XdEntity> XdQuery<T>.union(that: XdQuery<T>): XdQuery<T> = query { (entities + that.entities).distinct() }
infix fun <T : XdEntity> XdQuery<T>.exclude(that: XdQuery<T>): XdQuery<T> = query { that.entities.toSet().let { s -> entities.filter { it !in s } } }

fun <T : XdEntity, V : Comparable<*>?> XdQuery<T>.sortedBy(property: KProperty1<T, V>, asc: Boolean = true): XdQuery<T> = query {
    @Suppress("UNCHECKED_CAST")
    val cmp = compareBy<Entity> { property.get(it.xd()) as Comparable<Any>? }
    entities.sortedWith(if (asc) cmp else cmp.reversed())
}
