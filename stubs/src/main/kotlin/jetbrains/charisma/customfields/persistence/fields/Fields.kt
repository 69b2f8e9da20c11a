// Stand-in for the host's bundles and their elements (jetbrains.charisma.customfields.persistence.fields).
package jetbrains.charisma.customfields.persistence.fields

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdNullableIntProp
import kotlinx.dnq.xdRequiredStringProp

open class XdFieldBundle<T : XdField>(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdFieldBundle<*>>("FieldBundle", LegacyStoreContainer)

    var name by xdRequiredStringProp()

    /** The bundle's elements in their order. */
    val children: XdQuery<XdField> get() = XdField.filter { it.bundle eq this@XdFieldBundle }.sortedBy(XdField::ordinal)
}

/** A value of an enumerated field: an element of a bundle. */
open class XdField(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdField>("Field", LegacyStoreContainer)

    var name by xdRequiredStringProp()
    var colorIndex by xdNullableIntProp()
    var ordinal by xdIntProp()
    var bundle by xdLink0_1(XdFieldBundle)

    val presentation: String get() = name
}

class XdState(entity: Entity) : XdField(entity) {
    companion object : XdNaturalEntityType<XdState>("State", LegacyStoreContainer)

    var isResolved by xdBooleanProp()
}
