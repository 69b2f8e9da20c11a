/*
 * Computes Gantt report data in a fixed pipeline. It selects top-level issues and feeds each into
 * a raw task builder. It then picks a scheduling algorithm from the report's capacity config, runs
 * it on the built tasks, sorts the filled top-level tasks, and adds them to a blob builder that
 * produces the JSON result. Each step consumes the previous step's output, so the order cannot
 * change.
 */
package jetbrains.youtrack.reports.impl.gantt

import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.reports.ReportCalculationMonitor
import jetbrains.youtrack.reports.ReportDataCalculator
import jetbrains.youtrack.reports.impl.gantt.algorithm.AssigneeBasedCapacityGanttReportAlgorithm
import jetbrains.youtrack.reports.impl.gantt.algorithm.GanttReportAlgorithm
import jetbrains.youtrack.reports.impl.gantt.algorithm.InfiniteCapacityGanttReportAlgorithm
import jetbrains.youtrack.reports.impl.gantt.algorithm.MaxWIPCapacityGanttReportAlgorithm
import jetbrains.youtrack.reports.impl.gantt.algorithm.TimeOptimizingGanttReportAlgorithm

import kotlinx.dnq.query.asIterable

import org.springframework.stereotype.Service

@Service
class GanttDataCalculator : ReportDataCalculator<GanttReportDataJson, XdGanttReport> {
    /**
     * Limits this calculator to Gantt reports.
     */
    override val suitableReportTypes = listOf(XdGanttReport)
    override fun calculate(report: XdGanttReport, monitor: ReportCalculationMonitor): GanttReportDataJson {
        val topLevelIssues = GanttReportTopLevelIssuesSelector.select(report)

        val rawTasksBuilder = GanttReportRawTasksBuilder(report)
        // All issues must be added before build() is called.
        topLevelIssues.asIterable().forEach { rawTasksBuilder.addIssue(it) }

        val rawTasks = rawTasksBuilder.build()

        val resolver: LinkNameResolver = ReportLinkNameResolver(report)
        val capacityConfig = report.capacityConfig
        // Branches are checked in order. A max-WIP config goes to the time-optimizing algorithm
        // without a sort property and to the max-WIP algorithm with one. Otherwise, no assignee
        // field and no start date field means infinite capacity; anything else uses assignee-based
        // capacity.
        val algorithm: GanttReportAlgorithm<XdIssue, XdUser> = when {
            capacityConfig is XdMaxWorkInProgressCapacityConfig && capacityConfig.sortProperty == null -> TimeOptimizingGanttReportAlgorithm(
                resolver,
                capacityConfig.maxWorkInProgress
            )
            capacityConfig is XdMaxWorkInProgressCapacityConfig && capacityConfig.sortProperty != null -> MaxWIPCapacityGanttReportAlgorithm(
                resolver,
                capacityConfig.maxWorkInProgress
            )
            capacityConfig.assigneeField == null && report.startDateField == null -> InfiniteCapacityGanttReportAlgorithm(
                resolver
            )
            else -> AssigneeBasedCapacityGanttReportAlgorithm(resolver)

        }

        val filledTasks = algorithm.run(rawTasks)

        // Sorting runs after the algorithm, because the algorithm's results feed it.
        val sortedTopLevelTasks = GanttTopLevelTasksSorter.addSorting(filledTasks)

        val builder = GanttReportDataBlobBuilder()
        // Tasks are added in sorted order, which is the order the builder receives them.
        for (task in sortedTopLevelTasks) {
            builder.addTask(task)
        }

        return builder.build()
    }


}
