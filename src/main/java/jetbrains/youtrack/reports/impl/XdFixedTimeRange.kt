/*
 * Stores an absolute range as two longs and shifts it into the logged-in user's time zone each
 * time it is resolved.
 */
package jetbrains.youtrack.reports.impl

import jetbrains.charisma.persistent.getLoggedInUserOrNull
import jetbrains.charisma.smartui.parser.date.DatePeriod
import jetbrains.charisma.smartui.parser.date.RangeDatePeriod
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.timezone
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.toXd
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import kotlinx.dnq.xdLongProp

class XdFixedTimeRange(entity: Entity) : XdAbstractTimeRange(entity) {
    companion object : XdNaturalEntityType<XdFixedTimeRange>("FixedTimeRange", LegacyStoreContainer)

    var from by xdLongProp()
    var to by xdLongProp()

    /**
     * The now argument is not used; the result depends only on the stored bounds and the current
     * user's time zone.
     */
    override fun getRange(now: Long): DatePeriod {
        val user = getLoggedInUserOrNull()
        val timezone = timezone(user?.toXd<XdUser>())
        /**
         * withZoneRetainFields keeps the wall-clock fields read in UTC and reinterprets them in
         * the user's zone, so midnight UTC becomes midnight in a UTC+2 zone, two hours earlier in
         * millis.
         */
        val f = DateTime(from, DateTimeZone.UTC).withZoneRetainFields(timezone).millis
        val t = DateTime(to, DateTimeZone.UTC).withZoneRetainFields(timezone).millis
        return RangeDatePeriod(f, t)
    }
}
