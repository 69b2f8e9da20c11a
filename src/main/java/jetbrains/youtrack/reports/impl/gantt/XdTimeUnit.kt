/*
 * Persistent enum of time units, each convertible to working days through the configured work-time
 * settings rather than fixed calendar lengths.
 */
package jetbrains.youtrack.reports.impl.gantt

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.timetracking.workTimeSettings
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.enum_.XdEnumEntityType

open class XdTimeUnit(entity: Entity): XdEnumEntity(entity) {
    companion object : XdEnumEntityType<XdTimeUnit>("TimeUnit", LegacyStoreContainer) {

        val MINUTE by enumField {}
        val HOUR by enumField {}
        val DAY by enumField {}
        val WEEK by enumField {}
    }

    /**
     * With 8 hours in a day, MINUTE gives 1/480 and HOUR gives 1/8; DAY and any other value fall
     * through to 1.
     */
    fun asDays(): Float {
        return when (this) {
            MINUTE -> 1f / (workTimeSettings.hoursInDay * 60)
            HOUR -> 1f / workTimeSettings.hoursInDay
            WEEK -> 1f * workTimeSettings.daysInWeek
            else -> 1f
        }
    }
}
