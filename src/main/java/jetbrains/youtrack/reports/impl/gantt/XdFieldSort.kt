/*
 * Defines a sort property that orders by one field. The field is given either as a predefined
 * field presentation string or as a linked custom field prototype, and desc chooses the direction.
 */
package jetbrains.youtrack.reports.impl.gantt

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdStringProp
import jetbrains.charisma.customfields.persistence.FieldProvider

open class XdFieldSort(entity: Entity) : XdSortProperty(entity), FieldProvider {
    override var predefinedFieldPresentation: String? by xdStringProp()
    var desc: Boolean by xdBooleanProp()

    /**
     * Deleting the linked prototype also deletes this sort, through the cascade policy.
     */
    override var customFieldPrototype: XdCustomFieldPrototype? by xdLink0_1(XdCustomFieldPrototype, onTargetDelete = OnDeletePolicy.CASCADE)

    companion object : XdNaturalEntityType<XdFieldSort>("FieldSort", LegacyStoreContainer) {
        const val BOARD_LINK = "board"
    }
}
