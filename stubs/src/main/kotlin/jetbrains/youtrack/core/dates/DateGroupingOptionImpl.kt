// Stand-in for the host's date grouping option constants (jetbrains.youtrack.core.dates).
package jetbrains.youtrack.core.dates

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.XdDateGroupingOption

enum class DateGroupingOptionImpl {
    DAY, WEEK, MONTH, YEAR;

    /** The persistent enum constant's entity. */
    fun get(): Entity = XdDateGroupingOption.get(name).entity
}
