/*
 * Splits logged work into one line per author, adding no work of its own after the lines are
 * built.
 */
package jetbrains.youtrack.reports.impl.time

object ByUserGrouping: LineGrouping {
    override fun postConstruct(view: TimeReportLineView) {
        super.postConstruct(view)

    }

    override val id = "user"
    override fun newLine(groupName: String, item: LoggedWorkItem): TimeReportLineView =
            TimeReportLineView(null, item.authorName, item.authorName, null, null, groupName)

    override fun keyOf(item: LoggedWorkItem) = item.authorLogin

    override fun splitInto(group: LoggedWorkGroup, groupView: TimeReportGroupView): TimeReportGroupView =
            super.splitInto(group, groupView)

}
