/*
 * Exposes a stored capacity configuration over REST as a work-in-progress limit plus an optional
 * sort child. The sort child is read through a ChildWrapper whose getter passes the raw entity to
 * wrapSortProperty, which picks the wrapper class from the entity's persistent type. updateFrom
 * first applies the base config fields, then the limit, then the sort property.
 */
package jetbrains.youtrack.reports.impl.gantt.gap.capacity

import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.integer
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.ChildWrapper
import jetbrains.youtrack.gaprest.db.util.save
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.gantt.XdCustomOrderSort
import jetbrains.youtrack.reports.impl.gantt.XdFieldSort
import jetbrains.youtrack.reports.impl.gantt.XdMaxWorkInProgressCapacityConfig
import jetbrains.youtrack.reports.impl.gap.Report

import kotlin.reflect.KProperty

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel
import kotlinx.dnq.toXd

class MaxWorkInProgressCapacityConfig : CapacityConfig() {
  override val xdEntity: XdMaxWorkInProgressCapacityConfig
    get() = entity.toXd()

  var maxWorkInProgress: Int by integer()

  // the raw child entity is wrapped into the REST class matching its concrete sort type
  var sortProperty: SortProperty? by nullableDelegate {
    // SortProperty::capacityConfig is the back-reference, the mirror of the parent_wrapper set up
    // in SortProperty.
    object : ChildWrapper<MaxWorkInProgressCapacityConfig, SortProperty>(SortProperty::class.java, SortProperty::capacityConfig) {
      override fun getValue(thisRef: MaxWorkInProgressCapacityConfig, property: KProperty<*>): SortProperty? =
        wrapSortProperty(getRawValue(property, thisRef))
    }
  }

  override fun updateFrom(that: jetbrains.gap.resource.Entity) {
    super.updateFrom(that)

    apply(that, MaxWorkInProgressCapacityConfig::maxWorkInProgress)
    // The block calls save on the sort property of its argument, when one is present.
    apply(that, MaxWorkInProgressCapacityConfig::sortProperty) { it.sortProperty?.save() }
  }

  companion object {
    // maps persistent sort entity types to their REST wrapper classes
    private val sortPropertyClassesMapping = hashMapOf<XdEntityType<XdEntity>, Class<out DatabaseEntity>>(
      Pair(XdFieldSort, FieldSortProperty::class.java as Class<out DatabaseEntity>),
      Pair(XdCustomOrderSort, CustomOrderSortProperty::class.java as Class<out DatabaseEntity>))

    /**
     * A null entity gives null. Otherwise the entity's type name is resolved through XdModel and
     * used as a key into sortPropertyClassesMapping. An unregistered type falls back to the
     * XdReport key, and a type missing from the map yields the default Report::class.java before
     * the wrapped result is cast to SortProperty.
     */
    fun wrapSortProperty(sortProperty: Entity?): SortProperty? =
      sortProperty?.let { XodusDatabase.wrap(
        sortPropertyClassesMapping.getOrDefault(
          XdModel.get(sortProperty.type)?.entityType ?: XdReport as XdEntityType<XdEntity>,
          Report::class.java),
        it) as SortProperty
      }
  }
}
