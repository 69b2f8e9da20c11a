/*
 * Builds the in-memory task tree for a Gantt report from its top-level issues. Each added issue
 * becomes a task, and its subtasks are created recursively through the aggregation link up to the
 * report's maximum depth. Every task created at any depth is stored in a pool keyed by the issue's
 * local id. build then walks the tree and adds dependencies only between issues already in that
 * pool, so all issues must be added before build is called.
 */
package jetbrains.youtrack.reports.impl.gantt

import jetbrains.charisma.links.persistent.DirectedLink
import jetbrains.charisma.links.persistent.IssueLinkPrototypeUtil
import jetbrains.charisma.timeTracking.timeTrackingProvider
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.reports.impl.gantt.weight.TaskWeightProvider
import jetbrains.youtrack.reports.impl.gantt.weight.getTaskWeightProvider
import jetbrains.youtrack.timetracking.workTimeSettings
import kotlinx.dnq.toXd
import mu.KLogging
import org.joda.time.DateTimeZone

class GanttReportRawTasksBuilder(val report: XdGanttReport) {
    /**
     * Holds every created task, not just the roots. fillDependencies looks blocking issues up
     * here, so an issue outside the tree produces no dependency.
     */
    var pool = mutableMapOf<Long, MemoryTask<XdIssue, XdUser>>()
    /**
     * Holds only the top-level tasks; deeper tasks are reached through each task's subtasks.
     */
    var rawTasks = mutableListOf<MemoryTask<XdIssue, XdUser>>()
    val maxDepth: Int = report.maxIssueTreeDepth
    val weightProvider: TaskWeightProvider<XdIssue, XdUser>? = getTaskWeightProvider(report.capacityConfig)

    /*
    The from and to dates are treated as UTC and all the calculations are performed as if the timeline is in UTC too.
     */
    val timestampCalculator = TimestampCalculator(timeTrackingProvider.daysAWeek, workTimeSettings._worksDaysOfWeek, report.from, DateTimeZone.UTC)

    /**
     * Construction requires both links to be set, because !! throws if either is null.
     */
    private val directedAggregationLink: DirectedLink = report.aggregationLink!!.getDirectedLink(report.aggregationLinkDirection)
    private val directedDependencyLink: DirectedLink = report.dependencyLink!!.getDirectedLink(report.dependencyLinkDirection)

    companion object : KLogging()

    /**
     * Top-level issues start at depth 1, so with maxDepth 1 no subtasks are loaded.
     */
    fun addIssue(issue: XdIssue) {
        rawTasks.add(createTask(issue, 1))
    }

    fun build(): List<MemoryTask<XdIssue, XdUser>> {
        rawTasks.forEach { fillDependencies(it) }

        return rawTasks
    }

    private fun createTask(issue: XdIssue, depth: Int, parent: MemoryTask<XdIssue, XdUser>? = null): MemoryTask<XdIssue, XdUser> {
        // Negative values are logged and clamped to 0 so that they don't distort the calculation.
        var estimation = getValueInDays(issue, report.estimationField, report.estimationTimeUnit)
        if (estimation < 0) {
            logger.warn { "Detected negative estimation $estimation in issue ${issue.idReadable}, for the correct calculation it will be replaced by 0" }
            estimation = 0F
        }

        var spentTime: Float? = null
        if (report.spentTimeField != null) {
            spentTime = getValueInDays(issue, report.spentTimeField, report.spentTimeTimeUnit)
            if (spentTime!! < 0) {
                logger.warn { "Detected negative spent time $spentTime in issue ${issue.idReadable}, for the correct calculation it will be replaced by 0" }
                spentTime = 0F
            }
        }
        val assignee = report.capacityConfig.getIssueAssignee(issue)
        // The start date is read only when the issue's project has that field. A missing field or
        // a non-Long value gives 0, which is still passed to the timestamp calculator.
        val startDate = report.startDateField?.let { if (it.getProjectCustomField(issue.project) != null) it.getValue(issue) as? Long else null } ?: 0L

        val task = MemoryTask(
                estimation,
                spentTime,
                issue,
                assignee,
                timestampCalculator.calculate(startDate),
                issue.resolved != null,
                issue.entityId.localId
        )
        task.parent = parent
        task.weight = weightProvider?.getTaskWeight(task)
        pool[issue.entityId.localId] = task

        // With maxDepth 3, issues at depths 1 and 2 load children and depth-3 issues stay leaves.
        // Draft subtasks and subtasks the report owner can't read are skipped.
        if (depth < maxDepth) {
            IssueLinkPrototypeUtil.getLinkedIssues(issue.entity, directedAggregationLink).forEach {
                val subtask = it.toXd<XdIssue>()
                if (!subtask.isDraft && subtask.isAccessible(Operation.READ, report.owner)) {
                    task.addSubtask(createTask(subtask, depth + 1, task))
                }
            }
        }
        return task
    }

    private fun fillDependencies(task: MemoryTask<XdIssue, XdUser>) {
        // A dependency is added only when the linked issue was loaded as a task somewhere in the
        // tree.
        IssueLinkPrototypeUtil.getLinkedIssues(task.payload.entity, directedDependencyLink).forEach {
            val blocking = pool[it.id.localId]
            if (blocking != null) {
                task.addRealDependency(blocking)
            }
        }

        task.subtasks.forEach {
            fillDependencies(it)
        }
    }
}
