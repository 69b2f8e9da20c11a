/*
 * Builds the display model from logged-work JSON: each JSON group becomes a group view whose lines
 * come from the chosen line grouping, while totals are read straight from the JSON.
 */
package jetbrains.youtrack.reports.impl.time

/**
 * Time report data representation.
 */
internal class TimeReportDataViewImpl(
    private val grouping: LineGrouping,
    private val workItemGrouping: Boolean,
    private val json: LoggedWorkJson
) : TimeReportDataView {

    /**
     * Unnamed groups are shown as "Not attached", and the group estimation is zeroed when
     * work-item grouping is on.
     */
    override var groups: List<TimeReportGroupView> =
        json.groups.map { group ->
            val groupView = TimeReportGroupView(
                group.name ?: "Not attached",
                group.duration,
                if (workItemGrouping) 0 else group.estimation
            )
            grouping.splitInto(group, groupView)
        }

    override val lineFactoryId: String = grouping.id

    override val totalDuration: Int
        get() = json.duration

    override val totalEstimation: Int
        get() = json.estimation
}
