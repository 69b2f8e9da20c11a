/*
 * Stores a trailing window length and resolves it to the period that ends at the given moment.
 */
package jetbrains.youtrack.reports.impl

import jetbrains.charisma.smartui.parser.date.DatePeriod
import jetbrains.charisma.smartui.parser.date.RangeDatePeriod
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdRequiredLongProp

class XdMovingTimeRange(entity: Entity) : XdAbstractTimeRange(entity) {
    companion object : XdNaturalEntityType<XdMovingTimeRange>("MovingTimeRange", LegacyStoreContainer)

    var size by xdRequiredLongProp()

    /**
     * E.g. size 3600000 and now 10000000 give 6400000..10000000, so the window moves with each
     * caller's now.
     */
    override fun getRange(now: Long): DatePeriod = RangeDatePeriod(now - size, now)
}
