/*
 * Accumulates logged work items for one report line, keeping a running total duration and per-type
 * duration sums.
 */
package jetbrains.youtrack.reports.impl.time

import jetbrains.youtrack.timetracking.persistence.XdWorkItemType

class TimeReportLineView(
    var name: String?, var description: String? = null, var userName: String? = null, var issueId: String? = null,
    var issueSummary: String? = null, var groupName: String,
    val loggedItems: MutableList<LoggedWorkItem> = mutableListOf()
) {

    var duration: Int = 0
    var estimation: Int = 0
    val typeDurations = HashMap<String, Int>()

    fun add(work: LoggedWorkItem) {
        loggedItems.add(work)
        duration += work.duration
        // Untyped items share the XdWorkItemType.emptyValue key, so untyped items of 30 and 45 add
        // 75 under it.
        val type = work.type ?: XdWorkItemType.emptyValue
        typeDurations[type] = (typeDurations[type] ?: 0) + work.duration
    }
}
