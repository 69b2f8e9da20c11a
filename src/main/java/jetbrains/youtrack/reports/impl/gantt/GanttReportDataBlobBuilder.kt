/*
 * Flattens a tree of scheduled issue tasks into a JSON-ready blob. addTask walks a task and its
 * subtasks recursively and fills three collections: the task list, the child-to-parent aggregation
 * map and the blocked-to-blocking dependency map. A parent is always appended before its subtasks.
 * build then wraps the collected state in a GanttReportDataJson, which GanttReportDataBuilder
 * later turns back into report data.
 */
package jetbrains.youtrack.reports.impl.gantt

import java.util.LinkedList

import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.reports.ReportCalculationException

class GanttReportDataBlobBuilder {

    private val aggregations = HashMap<String, String>()
    private val dependencies = HashMap<String, MutableSet<String>>()
    private val tasks = LinkedList<GanttTaskJson>()

    fun addTask(task: MemoryTask<XdIssue, XdUser>) {
        val issue: XdIssue = task.payload
        val id: String = issue.entityId.toString()

        val assigneeId = task.assignee?.entityId?.toString()
        // Any ReportCalculationException raised while reading the scheduled values is rethrown
        // wrapped with a serialization message.
        try {
            tasks.add(GanttTaskJson(id,
                    assigneeId,
                    task.startDate,
                    task.safeStart,
                    task.safeEnd,
                    task.safeIdealStart,
                    task.safeIdealEnd,
                    task.estimation,
                    task.spentTime,
                    task.subtasks.isEmpty()
            ))
        } catch (rce: ReportCalculationException) {
            throw ReportCalculationException("Could not serialize data", rce)
        }

        for (subtask in task.subtasks) {
            addTask(subtask)
            // The key is the child id, so a child reached under a second parent keeps only the
            // last parent.
            aggregations[subtask.payload.entityId.toString()] = id
        }

        for (realDependency in task.realDependencies) {
            val dependency = realDependency.blocking.payload.entityId.toString()
            // The key is the dependent task and the set holds the ids of the tasks that block it,
            // so repeated blockers collapse.
            dependencies.getOrPut(id) { HashSet() }.add(dependency)
        }
    }

    fun build(): GanttReportDataJson {
        val aggregationList = aggregations.map { GanttReportAggregationsJson(it.key, it.value) }
        val dependencyList = dependencies.map { GanttReportDependenciesJson(it.key, it.value) }

        return GanttReportDataJson(tasks, aggregationList, dependencyList)
    }
}
