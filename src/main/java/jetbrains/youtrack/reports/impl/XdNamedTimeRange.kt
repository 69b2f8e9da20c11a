/*
 * Links to a named range and resolves it through the date field service instead of computing
 * bounds here.
 */
package jetbrains.youtrack.reports.impl

import jetbrains.charisma.parser.getDateFieldService
import jetbrains.charisma.smartui.parser.date.DatePeriod
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.persistent.XdNamedRange
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdLink1

class XdNamedTimeRange(entity: Entity) : XdAbstractTimeRange(entity) {
    companion object : XdNaturalEntityType<XdNamedTimeRange>("NamedTimeRange", LegacyStoreContainer)

    var range by xdLink1(XdNamedRange)

    override fun getRange(now: Long): DatePeriod {
        /**
         * The now argument is not used, and the non-null assertion throws a NullPointerException
         * when the service finds no period for the linked range.
         */
        return getDateFieldService().findDatePeriod(range.entity)!!
    }
}
