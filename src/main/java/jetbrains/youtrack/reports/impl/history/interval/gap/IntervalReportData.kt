/*
 * Wraps interval report JSON and exposes it as a list of IntervalDataGroup, one group per
 * timestamp, while keeping the raw JSON out of serialization.
 */
package jetbrains.youtrack.reports.impl.history.interval.gap

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.youtrack.reports.impl.gap.ReportData
import jetbrains.youtrack.reports.impl.history.interval.IntervalReportDataJson

open class IntervalReportData(@field:JsonIgnore private val _data: IntervalReportDataJson? = null) : ReportData() {
    override val id: String = "intervalReportData"

    /**
     * Each group takes the value at the same index from each of the parallel lists, so every list
     * needs at least as many entries as there are timestamps; if no JSON was supplied, the data
     * getter throws.
     */
    open val groups: List<IntervalDataGroup> get() {
        return data.timestamps.mapIndexed { i, item ->
            val timestamp = (item as Number).toLong()
            return@mapIndexed IntervalDataGroup(
                timestamp,
                data.maxs[i] as Long?,
                data.avgs[i] as Long?,
                data.mins[i] as Long?,
                data.mmxs[i] as Long?,
                data.mvgs[i] as Long?,
                data.positive[i] as Int?,
                data.negative[i] as Int?
            )
        }
    }

    @get:JsonIgnore
    private val data: IntervalReportDataJson get()
        = _data ?: throw NullPointerException("Not initialized with json data")
}
