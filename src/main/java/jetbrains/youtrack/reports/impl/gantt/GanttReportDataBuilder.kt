/*
 * Rebuilds GanttReportData from a stored GanttReportDataJson blob. Task offsets in the blob are
 * fractional working days, and TimestampCalculator maps them onto dates starting from the report's
 * start date. The first pass resolves every task's issue and assignee into the shared result map.
 * Aggregation and dependency links are resolved afterwards by looking ids up in that map, so this
 * ordering is required, and tasks whose issue was removed simply yield null lookups.
 */
package jetbrains.youtrack.reports.impl.gantt

import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.link.IssueLinkType
import jetbrains.charisma.timeTracking.timeTrackingProvider
import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.find
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.reports.impl.gantt.gap.GanttReportData
import jetbrains.youtrack.reports.impl.gantt.gap.GanttTask
import jetbrains.youtrack.reports.impl.gantt.gap.GanttTaskDependency
import jetbrains.youtrack.timetracking.workTimeSettings

import kotlin.math.abs

import mu.KLogging

import org.joda.time.DateTimeZone

class GanttReportDataBuilder(val json: GanttReportDataJson? = null,
                             val report: XdGanttReport) {

    companion object : KLogging()

    /**
     * Ids map to tasks in insertion order, since mutableMapOf keeps it, and that order becomes the
     * order of data.tasks.
     */
    val result = mutableMapOf<String, GanttTask>()

    private val workDaysMask: Int = workTimeSettings._worksDaysOfWeek

    private val daysAWeek: Int = timeTrackingProvider.daysAWeek
    /**
     * Working-day length in minutes; with 8 hours a day this is 480, the factor asMinutes uses.
     */
    private val minutesADay: Int = timeTrackingProvider.hoursADay * 60

    fun build(): GanttReportData? {
        if (json == null) {
            return null
        }

        val data = GanttReportData()

        data.reportStartDate = report.from
        val timestampCalculator = TimestampCalculator(daysAWeek, workDaysMask, data.reportStartDate, DateTimeZone.UTC)

        if (json.tasks.isNotEmpty()) {
            // The planned report end is the latest ideal end. For example, ideal ends of 2.5 and
            // 4.0 give 4.0 days, which is 1920 minutes at 480 a day.
            val end: Float = json.tasks.maxByOrNull { it.idealEnd }?.idealEnd ?: 0f
            data.reportEndDate = timestampCalculator.calculate(end)
            data.reportDurationMinutes = end.asMinutes()

            val actualEnd: Float = json.tasks.maxByOrNull { it.end }?.end ?: 0f
            data.reportActualEndDate = timestampCalculator.calculate(actualEnd)
            data.reportActualDurationMinutes = actualEnd.asMinutes()
        } else {
            // With no tasks, every end date collapses onto the start and both durations become
            // zero.
            data.reportEndDate = data.reportStartDate
            data.reportActualEndDate = data.reportStartDate
            data.reportDurationMinutes = 0
            data.reportActualDurationMinutes = 0
        }

        for (taskJson in json.tasks) {
            val id = taskJson.id
            try {
                // A removed issue throws here, and the catch below drops the task from result.
                val issue = transientEntityStore.find(Issue::class.java, id)
                val assignee = taskJson.assigneeId?.let { transientEntityStore.find(User::class.java, it) }
                val task = GanttTask(issue, assignee)

                task.start = timestampCalculator.calculate(taskJson.start, true)
                val estimatedDuration = taskJson.idealEnd - taskJson.idealStart
                val idealEndIsIdealStart = estimatedDuration.isEqual(0.0f)

                // The estimated length is laid out from the actual start. For example, start 2.0,
                // ideal 1.0 to 1.5 gives calculate(2.5). A zero length reuses the start date as
                // is.
                task.estimationEnd = if (idealEndIsIdealStart) task.start else timestampCalculator.calculate(taskJson.start + estimatedDuration, false)
                task.resolutionEnd = if (taskJson.start.isEqual(taskJson.end)) task.start else timestampCalculator.calculate(taskJson.end, false)
                // A non-positive startDate means none was set, so the field stays null.
                task.startDate = if (taskJson.startDate > 0) timestampCalculator.calculate(taskJson.startDate, true) else null

                val spentTime = taskJson.spentTime
                // Spent time is placed from the actual start and is only computed for leaf tasks.
                if (taskJson.leaf && spentTime != null) {
                    task.spentTimeEnd = if (spentTime.isEqual(0f)) task.start else timestampCalculator.calculate(taskJson.start + spentTime, false)
                }

                task.idealStart = timestampCalculator.calculate(taskJson.idealStart, true)
                task.idealEstimationEnd = if (idealEndIsIdealStart) task.idealStart else timestampCalculator.calculate(taskJson.idealEnd, false)
                task.estimationMinutes = taskJson.estimation.asMinutes()
                task.spentTimeMinutes = spentTime?.asMinutes()
                result[id] = task
            } catch (e: EntityRemovedInDatabaseException) {
                logger.info("Issue with id $id was removed from database and is not included in Gantt report ${report.entity.toIdString()}")
            }
        }

        val aggregationLink: XdIssueLinkPrototype? = report.aggregationLink
        for (aggregationJson in json.aggregations) {
            // Each aggregation entry maps a child id (key) to its parent id (value).
            val parent = result[aggregationJson.value]
            val child = result[aggregationJson.key]

            parent?.aggregations?.add(GanttTaskDependency(
                    parent,
                    child,
                    aggregationLink?.entity?.let { XodusDatabase.wrap(IssueLinkType::class.java, it) as IssueLinkType },
                    report.aggregationLinkDirection
            ))

            if (parent != null && child != null) {
                val spentTimeMinutes = child.spentTimeMinutes ?: 0
                // Only unresolved children with estimation above spent time add to the parent. For
                // example, 960 estimated and 300 spent adds 660 minutes. Only direct children are
                // counted.
                if (child.issue?.resolved == null && child.estimationMinutes > spentTimeMinutes) {
                    parent.remainingEffortMinutes = (parent.remainingEffortMinutes
                            ?: 0) + child.estimationMinutes - spentTimeMinutes
                }
            }
        }

        val dependencyLink = report.dependencyLink
        for (dependencyJson in json.dependencies) {
            // The key is the blocked task and the values are its blockers, so each link is stored
            // on the blocking task and points at the blocked one.
            val target = result[dependencyJson.key]
            for (sourceId in dependencyJson.value) {
                val source = result[sourceId]
                source?.dependencies?.add(GanttTaskDependency(
                        source,
                        target,
                        dependencyLink?.entity?.let { XodusDatabase.wrap(IssueLinkType::class.java, it) as IssueLinkType },
                        report.dependencyLinkDirection
                ))
            }
        }

        data.tasks.addAll(0, result.values.toList())
        return data
    }

    /**
     * Two offsets count as equal when their difference is within 1e-10.
     */
    private fun Float.isEqual(another: Float): Boolean = abs(this - another) <= 1e-10f

    /**
     * Converts day offsets to rounded minutes. For example, 1.5 × 480 = 720.
     */
    private fun Float.asMinutes(): Int = Math.round(this.toDouble() * minutesADay).toInt()
}
