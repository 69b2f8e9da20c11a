/*
 * Splits logged work into one line per issue, labelled with the issue id and summary, then fills
 * in each line's estimation.
 */
package jetbrains.youtrack.reports.impl.time

object ByIssueGrouping: LineGrouping {
    override val id = "issue"
    override fun newLine(groupName: String, item: LoggedWorkItem): TimeReportLineView =
            TimeReportLineView(item.issueId, item.issueSummary, null, item.issueId, item.issueSummary, groupName)

    override fun keyOf(item: LoggedWorkItem) = item.issueId

    override fun postConstruct(view: TimeReportLineView) {
        super.postConstruct(view)
        val calculator = EstimationCalculator()
        // A fresh calculator per line adds each issue's estimation only once: three items on an
        // issue estimated at 60 add 60, not 180.
        view.loggedItems.forEach { view.estimation = calculator.plusEstimation(view.estimation, it) }
    }

    override fun splitInto(group: LoggedWorkGroup, groupView: TimeReportGroupView): TimeReportGroupView =
            super.splitInto(group, groupView)
}
