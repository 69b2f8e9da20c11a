// Stand-in for the host's custom field model (jetbrains.charisma.customfields.persistence).
package jetbrains.charisma.customfields.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdRequiredStringProp

class XdCustomFieldPrototype(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdCustomFieldPrototype>("CustomFieldPrototype", LegacyStoreContainer)

    var name by xdRequiredStringProp()
}

/** Something that names a field: a predefined field by presentation or a custom field prototype. */
interface FieldProvider {
    val predefinedFieldPresentation: String?
    val customFieldPrototype: XdCustomFieldPrototype?
    fun findField(): IField? = null
}
