// Stand-in for the host's REST entity framework (jetbrains.gap.resource): a REST entity is either attached (it
// reads and writes a stored entity through its delegates) or detached (built from request JSON: its delegates keep
// the values given, and it knows which properties were given).
package jetbrains.gap.resource

import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1

abstract class Entity {
    /** Values of a detached entity by property name. */
    @Transient val detachedValues = HashMap<String, Any?>()
    /** Names of the properties a detached entity was given. */
    @Transient val providedProperties = HashSet<String>()

    open val id: String get() = detachedValues["id"] as String? ?: ""

    /** Whether the delegates read the given values rather than a stored entity. */
    open val isDetached: Boolean get() = false

    infix fun provides(property: KProperty<*>): Boolean = property.name in providedProperties

    open fun updateFrom(that: Entity) {}
}

interface Secured {
    fun canAccess(): Boolean
    fun canUpdate(): Boolean
}

/** Copies the property from [that] when [that] provides it. */
@Suppress("UNCHECKED_CAST")
fun <R : Entity> R.apply(that: Entity, property: KMutableProperty1<R, *>) {
    if (that provides property) (property as KMutableProperty1<R, Any?>).set(this, property.get(that as R))
}

/** Sets the property to [transform] of [that] when [that] provides it. */
@Suppress("UNCHECKED_CAST")
fun <R : Entity, V> R.apply(that: Entity, property: KMutableProperty1<R, V>, transform: (R) -> V) {
    if (that provides property) property.set(this, transform(that as R))
}

@JvmName("applyTo")
fun <R : Entity, V> apply(thisRef: R, that: Entity, property: KMutableProperty1<R, V>, transform: (R) -> V) = thisRef.apply(that, property, transform)

@Suppress("UNCHECKED_CAST")
fun <R : Entity, T> R.applyCollection(that: Entity, property: KMutableProperty1<R, Collection<T>>, transform: (R) -> List<T>) {
    if (that provides property) property.set(this, transform(that as R))
}

/** Updates the nested entity of the property from the one [that] provides. */
@Suppress("UNCHECKED_CAST")
fun <R : Entity, V> R.update(that: Entity, property: KProperty1<R, V>) {
    if (that provides property) (property.get(this) as Entity).updateFrom(property.get(that as R) as Entity)
}
