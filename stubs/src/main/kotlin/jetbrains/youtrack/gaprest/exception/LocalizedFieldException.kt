// Stand-in for the host's localized REST field errors (jetbrains.youtrack.gaprest.exception).
package jetbrains.youtrack.gaprest.exception

import jetbrains.gap.resource.Entity
import jetbrains.youtrack.api.l10n.localizer
import kotlin.reflect.KProperty1

/** A request error about one field of an entity; answered with 400 and the localized message. */
class LocalizedFieldException(val fieldName: String, val entityClass: Class<*>, val third: Any? = null, val messageKey: String) :
        RuntimeException(localizer.localizedMsg(messageKey))

/** Fails the request when [entity] does not provide [property]. */
fun <T : Entity> require(entity: T, property: KProperty1<T, *>) {
    if (!(entity provides property)) throw LocalizedFieldException(property.name, entity.javaClass, null, "Field.${property.name}_is_required")
}
