/*
 * Exposes a stored time report group type as a resource: its id comes from an entity property, and
 * its presentation from the localized name of the wrapped XdTimeReportGroupType.
 */
package jetbrains.youtrack.reports.impl.time.gap

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics

import jetbrains.youtrack.gaprest.db.util.EnumXdEntity
import jetbrains.youtrack.reports.impl.time.XdTimeReportGroupType

import kotlinx.dnq.toXd

class GroupByTypes : EnumXdEntity() {
    // The id is the enum constant name stored on the entity
    override val id: String
        get() {
            val name = enumConstantName
            // A missing value throws instead of returning a null id.
            return PrimitiveAssociationSemantics.get(entity, name, String::class.java, null) as String?
                    ?: throw IllegalStateException("Property $name is required")
        }
    val presentation: String get() = xdEntity.localizedName
    override val xdEntity: XdTimeReportGroupType get() = entity.toXd()
}
