/*
 * Exposes a stored enum entity as an XdTimeUnit through toXd.
 */
package jetbrains.youtrack.reports.impl.gantt.gap

import jetbrains.youtrack.gaprest.db.util.EnumXdEntity
import jetbrains.youtrack.reports.impl.gantt.XdTimeUnit

import kotlinx.dnq.toXd

open class TimeUnit : EnumXdEntity() {
  override val xdEntity get() = entity.toXd<XdTimeUnit>()
}
