/*
 * Holds one createDayData value per day start between from and till, keyed by millisecond
 * timestamp, and getDayStart maps a timestamp onto those keys. from and till must be set, as the
 * DatePeriod constructor does, before init or getDayStart runs.
 */
package jetbrains.youtrack.reports.impl.history

import java.util.SortedMap
import java.util.TreeMap

import jetbrains.charisma.smartui.parser.date.DatePeriod

import kotlin.properties.Delegates

/**
 * Calculates some data distributed by days
 */
abstract class DayDistributedDataBuilder<D>(protected var now: Long) {
    protected var from: Long by Delegates.notNull<Long>()
    protected var till: Long by Delegates.notNull<Long>()
    protected var data: SortedMap<Long, D> = TreeMap<Long, D>()

    protected fun init() {
        var i = from

        while(i < till) {
            data[i] = createDayData()
            i += MILLIS_PER_DAY
        }
    }

    protected abstract fun createDayData(): D

    protected fun getDayStart(timestamp: Long): Long {
        val daysFromStart = (timestamp - from) / MILLIS_PER_DAY
        return from + daysFromStart * MILLIS_PER_DAY
    }

    constructor(period: DatePeriod, now: Long) : this(now) {
        val from = period.from!!
        val to = period.to!!
        val days = (to - from) / MILLIS_PER_DAY
        this.from = from
        // Rounds up so the day holding to gets its own bucket: from 0 and to 1.5 days give days 1
        // and till 2 days, so init makes two buckets.
        this.till = from + (days + 1) * MILLIS_PER_DAY
    }

    companion object {
        const val MILLIS_PER_DAY: Long = 24 * 60 * 60 * 1000
    }
}
