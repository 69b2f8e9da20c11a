/*
 * Capacity config with no fields beyond the base class, whose entity is read as an
 * XdInfiniteCapacityConfig.
 */
package jetbrains.youtrack.reports.impl.gantt.gap.capacity

import jetbrains.youtrack.reports.impl.gantt.XdInfiniteCapacityConfig

import kotlinx.dnq.toXd

open class InfiniteCapacityConfig : CapacityConfig() {

    override val xdEntity: XdInfiniteCapacityConfig get() = entity.toXd()
}
