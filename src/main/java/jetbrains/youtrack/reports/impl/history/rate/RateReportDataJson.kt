/*
 * Holds computed rate report data: timestamps with positive and negative counts at matching
 * indexes, series labels and time range.
 */
package jetbrains.youtrack.reports.impl.history.rate

data class RateReportDataJson(
        val timestamps: List<Long>,
        val positiveSeries: List<Int>,
        val negativeSeries: List<Int>,
        val positiveSeriesId: String,
        val negativeSeriesId: String,
        val from: Long,
        val to: Long
)
