/*
 * Holds a computed interval report as lists: Long lists for timestamps and statistics, and Int
 * lists for the positive and negative series.
 */
package jetbrains.youtrack.reports.impl.history.interval

data class IntervalReportDataJson(
        val timestamps: List<Long>,
        val maxs: List<Long>,
        val avgs: List<Long>,
        val mins: List<Long>,
        val mmxs: List<Long>,
        val mvgs: List<Long>,
        val positive: List<Int>,
        val negative: List<Int>
)
