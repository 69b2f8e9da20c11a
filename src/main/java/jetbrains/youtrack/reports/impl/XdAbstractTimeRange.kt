/*
 * Persistent base entity for stored time ranges; each concrete subtype turns itself into a date
 * period for a given moment through getRange.
 */
package jetbrains.youtrack.reports.impl

import jetbrains.charisma.smartui.parser.date.DatePeriod
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType

abstract class XdAbstractTimeRange(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdAbstractTimeRange>("AbstractTimeRange", LegacyStoreContainer)

    abstract fun getRange(now: Long): DatePeriod
}
