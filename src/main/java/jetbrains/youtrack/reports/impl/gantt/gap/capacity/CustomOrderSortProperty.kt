/*
 * Custom-order sort property with no fields of its own, so updates copy only what SortProperty
 * applies, and its entity is read as an XdCustomOrderSort.
 */
package jetbrains.youtrack.reports.impl.gantt.gap.capacity

import jetbrains.gap.resource.Entity
import jetbrains.youtrack.reports.impl.gantt.XdCustomOrderSort

import kotlinx.dnq.toXd

open class CustomOrderSortProperty : SortProperty() {

    override val xdEntity: XdCustomOrderSort get() = entity.toXd()

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
    }
}
