/*
 * Abstract base for the REST sort properties, with its entity typed as XdSortProperty.
 * capacityConfig reaches the owning config through parent_wrapper, keyed by
 * MaxWorkInProgressCapacityConfig::sortProperty, the counterpart of that class's ChildWrapper.
 */
package jetbrains.youtrack.reports.impl.gantt.gap.capacity

import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.youtrack.gaprest.db.helpers.parent_wrapper
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.reports.impl.gantt.XdSortProperty

import kotlinx.dnq.toXd

abstract class SortProperty: XdDatabaseEntity() {
  override val xdEntity: XdSortProperty
    get() = entity.toXd()

  var capacityConfig: MaxWorkInProgressCapacityConfig? by nullableDelegate { parent_wrapper(MaxWorkInProgressCapacityConfig::class.java, MaxWorkInProgressCapacityConfig::sortProperty) }
}
