/*
 * Registers the CustomOrderSort entity type, a sort property with nothing beyond what
 * XdSortProperty declares.
 */
package jetbrains.youtrack.reports.impl.gantt

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdNaturalEntityType

open class XdCustomOrderSort(entity: Entity) : XdSortProperty(entity) {
    companion object : XdNaturalEntityType<XdCustomOrderSort>("CustomOrderSort", LegacyStoreContainer)
}
