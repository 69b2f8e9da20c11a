/*
 * Splits logged work into one line per project, taking the project key from the issue id and
 * labelling the line with the project's short name and name.
 */
package jetbrains.youtrack.reports.impl.time

import jetbrains.youtrack.persistent.XdProject

object ByProjectGrouping : LineGrouping {

    override val id = "project"

    override fun newLine(groupName: String, item: LoggedWorkItem): TimeReportLineView {
        val projectKey = keyOf(item)
        // Fails with IllegalStateException when no project has the derived key.
        return XdProject.findByKey(projectKey)?.let { TimeReportLineView(it.shortName, it.name, null, null, null, groupName) }
                ?: throw IllegalStateException("project not found by $projectKey")
    }

    /**
     * The key is the text before the first "-": "ABC-12" gives "ABC", and an id with no "-" gives
     * the whole id.
     */
    override fun keyOf(item: LoggedWorkItem): String = item.issueId.split("-").first()

    override fun postConstruct(view: TimeReportLineView) {
        super.postConstruct(view)
    }
    override fun splitInto(group: LoggedWorkGroup, groupView: TimeReportGroupView): TimeReportGroupView =
            super.splitInto(group, groupView)
}
