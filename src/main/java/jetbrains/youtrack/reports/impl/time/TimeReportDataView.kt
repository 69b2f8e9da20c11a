/*
 * Exposes a time report's totals and groups for display; of wraps LoggedWorkJson with the line
 * grouping matching the id, falling back to ByIssueGrouping for null or unknown ids.
 */
package jetbrains.youtrack.reports.impl.time

interface TimeReportDataView {
    val totalEstimation: Int
    val totalDuration: Int
    val groups: List<TimeReportGroupView>
    val lineFactoryId: String

    companion object {
        private val groupings = listOf(ByIssueGrouping, ByUserGrouping, ByProjectGrouping)

        fun of(lineGroupingId: String?, workItemGrouping: Boolean, json: LoggedWorkJson): TimeReportDataView {
            val grouping: LineGrouping = groupings.firstOrNull { it.id == lineGroupingId } ?: ByIssueGrouping
            return TimeReportDataViewImpl(grouping, workItemGrouping, json)
        }
    }
}
