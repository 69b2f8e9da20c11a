/*
 * Holds one report group's name, totals and rendered lines.
 */
package jetbrains.youtrack.reports.impl.time

class TimeReportGroupView(
    val name: String, val duration: Int, val estimation: Int,
    var lines: List<TimeReportLineView> = emptyList()
) {
}
