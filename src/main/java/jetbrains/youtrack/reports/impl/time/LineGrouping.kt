/*
 * Defines how a group of logged work is split into report lines; implementations supply the key
 * and the line factory, and splitInto drives the rest.
 */
package jetbrains.youtrack.reports.impl.time

interface LineGrouping {
    val id: String
    fun newLine(groupName: String, item: LoggedWorkItem): TimeReportLineView
    fun keyOf(item: LoggedWorkItem): String
    fun postConstruct(view: TimeReportLineView) {}
    fun splitInto(group: LoggedWorkGroup, groupView: TimeReportGroupView) :TimeReportGroupView {
        val lines = HashMap<String, TimeReportLineView>()
        group.loggedWork.forEach {
            val key = keyOf(it)
            // The first item with a key creates its line, named after the group view; later items
            // with that key join the same line.
            val line = lines[key] ?: newLine(groupView.name, it).also { answer -> lines[key] = answer }
            line.add(it)
        }

        // Lines are ordered by description, and postConstruct runs only after every item has been
        // added, so it sees complete lines.
        groupView.lines = lines.values.sortedBy { it.description }.toList()
        groupView.lines.forEach {
            postConstruct(it)
        }
        return groupView
    }
}
