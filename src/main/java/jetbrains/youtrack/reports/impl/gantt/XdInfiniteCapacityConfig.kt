/*
 * Persisted capacity config with no fields or checks of its own; XdGanttReport's constructor
 * creates one as the default capacityConfig.
 */
package jetbrains.youtrack.reports.impl.gantt

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdNaturalEntityType

class XdInfiniteCapacityConfig(entity: Entity) : XdCapacityConfig(entity) {
    companion object : XdNaturalEntityType<XdInfiniteCapacityConfig>("InfiniteCapacityConfig", LegacyStoreContainer)
}
