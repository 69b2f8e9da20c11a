/*
 * Wraps a rate report's JSON and presents it as a range plus a list of per-timestamp groups, which
 * are rebuilt from the JSON on every read.
 */
package jetbrains.youtrack.reports.impl.history.rate.gap

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.youtrack.reports.impl.gap.ReportData
import jetbrains.youtrack.reports.impl.history.rate.RateReportDataJson

class RateReportData(@JsonIgnore private val _data: RateReportDataJson? = null) : ReportData() {
    override val id: String
        get() = "rateData"

    val range: DataRange
        get() = data.let { DataRange(data.from, data.to) }

    val groups: List<RateReportGroup>
        get() = data.let {
            // Pairs the series by index, so the count of groups follows timestamps: three
            // timestamps give groups built from positiveSeries[0..2] and negativeSeries[0..2].
            it.timestamps.mapIndexed { i, timestamp ->
                RateReportGroup(timestamp, it.positiveSeries[i], it.negativeSeries[i])
            }
        }

    /**
     * Kept out of JSON output; range and groups both read through this, so each throws when the
     * object was built without JSON.
     */
    @get:JsonIgnore
    private val data: RateReportDataJson
        get() = _data ?: throw NullPointerException("Not initialized with json data")
}
