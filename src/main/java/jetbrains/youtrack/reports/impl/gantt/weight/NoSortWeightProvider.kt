/*
 * Gives every task a NoSortTaskWeight, used when no sort is configured or the sort field cannot be
 * found.
 */
package jetbrains.youtrack.reports.impl.gantt.weight

import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.reports.impl.gantt.MemoryTask
import jetbrains.youtrack.reports.impl.gantt.NoSortTaskWeight

object NoSortWeightProvider : TaskWeightProvider<XdIssue, XdUser>() {
    override fun getTaskWeight(task: MemoryTask<XdIssue, XdUser>) = NoSortTaskWeight(task)
}
