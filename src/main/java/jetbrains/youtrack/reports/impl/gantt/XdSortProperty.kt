/*
 * Persisted sort property that sits under a max-work-in-progress capacity config as its optional
 * child. Its required parent link pairs with that config's sortProperty.
 */
package jetbrains.youtrack.reports.impl.gantt

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdParent

open class XdSortProperty(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdSortProperty>("SortProperty", LegacyStoreContainer)

    var capacityConfig: XdMaxWorkInProgressCapacityConfig by xdParent(XdMaxWorkInProgressCapacityConfig::sortProperty)
}
