/*
 * Declares a persisted series-settings entity holding a required name and two integer properties,
 * color and bar.
 */
package jetbrains.youtrack.reports.impl.elka

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdRequiredStringProp

class XdElkaSeriesSettings(entity: Entity) : XdEntity(entity) {
    /**
     * The entity is stored under the type name given here rather than the class name, so renaming
     * the class leaves the stored data's type unchanged.
     */
    companion object : XdNaturalEntityType<XdElkaSeriesSettings>("CustomDistributionSeriesSettings", LegacyStoreContainer)

    /**
     * A required string property, so an entity with no name set fails the store's constraint check
     * when saved.
     */
    var name by xdRequiredStringProp()
    var color by xdIntProp()
    var bar by xdIntProp()
}
