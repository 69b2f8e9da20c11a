// Stand-in for the host's bundle field types (jetbrains.charisma.customfields.complex.common).
package jetbrains.charisma.customfields.complex.common

import jetbrains.charisma.customfields.persistence.CustomFieldType
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdLink1

/** A type whose values are the elements of a bundle. */
class BundleCustomFieldType(typeName: String, valueType: String, isMulti: Boolean) : CustomFieldType(typeName, valueType, Entity::class.java, true, isMulti)

val singleEnumFieldType = BundleCustomFieldType("enum[1]", "enum", false)
val multiEnumFieldType = BundleCustomFieldType("enum[*]", "enum", true)
val singleVersionFieldType = BundleCustomFieldType("version[1]", "version", false)

class XdBundleProjectCustomField(entity: Entity) : XdProjectCustomField(entity) {
    companion object : XdNaturalEntityType<XdBundleProjectCustomField>("BundleProjectCustomField", LegacyStoreContainer)

    var bundle: XdFieldBundle<*> by xdLink1(XdFieldBundle)
}
