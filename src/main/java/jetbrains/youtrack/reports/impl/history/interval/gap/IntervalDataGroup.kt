/*
 * Holds one timestamp of interval report data together with its values at that point; every field
 * is nullable.
 */
package jetbrains.youtrack.reports.impl.history.interval.gap

open class IntervalDataGroup(
    open val timestamp: Long? = null,
    open val max: Long? = null,
    open val avg: Long? = null,
    open val min: Long? = null,
    open val mmx: Long? = null,
    open val mvg: Long? = null,
    open val positive: Int? = null,
    open val negative: Int? = null
)
