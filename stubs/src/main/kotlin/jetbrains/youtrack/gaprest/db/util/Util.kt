// Stand-in for the host's REST-to-store helpers (jetbrains.youtrack.gaprest.db.util): stored REST entities, finding
// a detached entity's stored one by id, and saving a detached entity as a new stored one.
package jetbrains.youtrack.gaprest.db.util

import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.Secured
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.enum_.XdEnumEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.toXd
import javax.ws.rs.ForbiddenException
import javax.ws.rs.NotFoundException
import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.full.companionObjectInstance
import kotlin.reflect.full.memberProperties

/** A REST entity over an entity of the entity DSL. */
abstract class XdDatabaseEntity : DatabaseEntity() {
    open val xdEntity: XdEntity get() = entity.toXd()

    override fun delete() = xdEntity.delete()
}

/** A REST entity over a persistent enum constant; its id is the constant's name. */
open class EnumXdEntity : XdDatabaseEntity() {
    val enumConstantName: String get() = entity.getProperty(XdEnumEntity.ENUM_CONST_NAME_FIELD) as String
    override val id: String get() = if (isAttached) enumConstantName else super.id
}

/** The entity type of the stored entities of a REST class: the type of its xdEntity. */
fun xdTypeOf(type: KClass<*>): XdEntityType<*> {
    val xd = type.memberProperties.firstOrNull { it.name == "xdEntity" }?.returnType?.classifier as? KClass<*>
    return xd?.companionObjectInstance as? XdEntityType<*> ?: throw IllegalArgumentException("${type.simpleName} has no entity type")
}

/** The stored entity of [value]: its own, or the one its id names, or, without an id, a new one saved from it. */
fun resolve(value: DatabaseEntity): Entity = if (value.isAttached) value.entity else if (value.givenId.isNotEmpty()) value.find().entity else value.save().entity

/** The id a detached entity was given, not read through an id getter that a REST class may base on its stored entity. */
private val DatabaseEntity.givenId: String get() = detachedValues["id"] as String? ?: ""

@Suppress("UNCHECKED_CAST")
fun <T : DatabaseEntity> T.find(): T {
    if (isAttached) return this
    val type = xdTypeOf(this::class)
    val entity = if (this is EnumXdEntity) (type as XdEnumEntityType<*>).get(givenId).entity
    else XodusDatabase.entityById(givenId)?.takeIf { it.type in kotlinx.dnq.XdModel.subtypes(type.entityType) }
    return XodusDatabase.wrap(javaClass, entity ?: throw NotFoundException("${javaClass.simpleName} $givenId not found"))
}

fun <T : DatabaseEntity> T.findSecured(): T = find().also { if (it is Secured && !it.canAccess()) throw ForbiddenException("No access to ${javaClass.simpleName} $id") }

fun <T : DatabaseEntity> T.save(): T = saveLinked {}

/** Saves this, running [link] on the stored entity before its values are set from this. */
private fun <T : DatabaseEntity> T.saveLinked(link: (T) -> Unit): T {
    if (isAttached) return also(link)
    val xd = xdTypeOf(this::class).new()
    return XodusDatabase.wrap(javaClass, xd.entity).also { link(it); it.updateFrom(this) }
}

fun <T : DatabaseEntity> XdDatabaseEntity.save(value: T): T = value.save()

/** Saves the child linked to its [parent] through [parentProperty] first, so that its values may refer to the parent. */
fun <T : DatabaseEntity, P> T.saveChild(parent: P, parentProperty: KMutableProperty1<T, P?>): T = saveLinked { parentProperty.set(it, parent) }

/** Sets the link to the stored entity [that] names, when [that] provides it; [property] may be one of a list of links. */
fun <R : jetbrains.gap.resource.Entity, T : DatabaseEntity> R.applyLink(that: jetbrains.gap.resource.Entity, property: KMutableProperty1<R, out T?>) {
    @Suppress("UNCHECKED_CAST")
    if (that provides property) (property as KMutableProperty1<R, T?>).set(this, property.get(that as R)?.find())
}

@JvmName("applyLinkTo")
fun <R : jetbrains.gap.resource.Entity, T : DatabaseEntity> applyLink(thisRef: R, that: jetbrains.gap.resource.Entity, property: KMutableProperty1<R, T?>) = thisRef.applyLink(that, property)

fun <T : XdEntity> XdQuery<T>.asIterable(): Iterable<T> = entityIterable.map { it.toXd<T>() }

fun <T : DatabaseEntity> findEntityById(type: Class<T>, id: String): DatabaseEntity? = XodusDatabase.entityById(id)?.let { XodusDatabase.wrap(type, it) }

/** What REST companions of host entities offer: `User.find(x)`, `UserGroup.findSecured(x)`. */
open class DatabaseEntityCompanion<T : DatabaseEntity> {
    fun find(value: T): T = value.find()
    fun findSecured(value: T): T = value.findSecured()
}
