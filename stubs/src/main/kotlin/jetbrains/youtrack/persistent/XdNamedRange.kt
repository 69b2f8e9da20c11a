// Stand-in for the host's named date ranges: each constant resolves to a period around now in the signed-in
// user's time zone.
package jetbrains.youtrack.persistent

import jetbrains.charisma.persistent.getLoggedInUserOrNull
import jetbrains.charisma.smartui.parser.date.DatePeriod
import jetbrains.charisma.smartui.parser.date.RangeDatePeriod
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.enum_.XdEnumEntityType
import kotlinx.dnq.toXd
import org.joda.time.DateTime
import org.joda.time.Period

class XdNamedRange(entity: Entity) : XdEnumEntity(entity) {
    companion object : XdEnumEntityType<XdNamedRange>("NamedRange", LegacyStoreContainer) {
        val TODAY by enumField {}
        val YESTERDAY by enumField {}
        val THIS_WEEK by enumField {}
        val LAST_WEEK by enumField {}
        val THIS_MONTH by enumField {}
        val LAST_MONTH by enumField {}
        val THIS_YEAR by enumField {}
        val LAST_YEAR by enumField {}
    }
}

fun namedRangePeriod(range: Entity): DatePeriod? {
    val today = DateTime.now(timezone(getLoggedInUserOrNull()?.toXd<XdUser>())).withTimeAtStartOfDay()
    val (start, length) = when (range.toXd<XdNamedRange>().name) {
        "TODAY" -> today to Period.days(1)
        "YESTERDAY" -> today.minusDays(1) to Period.days(1)
        "THIS_WEEK" -> today.withDayOfWeek(1) to Period.weeks(1)
        "LAST_WEEK" -> today.withDayOfWeek(1).minusWeeks(1) to Period.weeks(1)
        "THIS_MONTH" -> today.withDayOfMonth(1) to Period.months(1)
        "LAST_MONTH" -> today.withDayOfMonth(1).minusMonths(1) to Period.months(1)
        "THIS_YEAR" -> today.withDayOfYear(1) to Period.years(1)
        "LAST_YEAR" -> today.withDayOfYear(1).minusYears(1) to Period.years(1)
        else -> return null
    }
    return RangeDatePeriod(start.millis, start.plus(length).millis - 1)
}
