/*
 * Builds the data for a time report by gathering the work items of the report's issues and
 * narrowing them to those dated inside the report's range, readable by the current user, and
 * matching any author or work-type filters. Each item becomes a LoggedWorkItem and goes into a
 * group keyed by the name from groupOf. The report's estimation is also summed over every item.
 * Groups are collected in a TreeMap and copied into the result only after all items are processed,
 * so they come out sorted by name.
 */
package jetbrains.youtrack.reports.impl.time

import java.util.TreeMap

import jetbrains.charisma.customfields.persistence.fields
import jetbrains.charisma.keyword.predefinedFieldService
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.reports.ReportCalculationMonitor
import jetbrains.youtrack.reports.ReportDataCalculator
import jetbrains.youtrack.reports.ReportsService
import jetbrains.youtrack.timetracking.periodField.periodFieldType
import jetbrains.youtrack.timetracking.persistence.XdIssueWorkItem
import jetbrains.youtrack.timetracking.persistence.XdWorkItemType
import jetbrains.youtrack.timetracking.persistence._workItems
import jetbrains.youtrack.timetracking.persistence.timeTrackingSettings
import jetbrains.youtrack.timetracking.persistence.toMidnightInUTC

import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.filterIsInstance
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.flatMapDistinct
import kotlinx.dnq.query.intersect
import kotlinx.dnq.query.isEmpty

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.ISODateTimeFormat
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service("timeReportDataCalculator")
class TimeReportDataCalculator : ReportDataCalculator<Any, XdTimeReport> {

    @Autowired
    private lateinit var reportsService: ReportsService

    override val suitableReportTypes = listOf(XdTimeReport)

    override fun calculate(report: XdTimeReport, monitor: ReportCalculationMonitor): LoggedWorkJson {
        val issues = reportsService.issuesOf(report)

        // flatMapDistinct merges every issue's work items into one query without duplicates, and
        // only XdIssueWorkItem instances are kept.
        val issueWorkItem = issues flatMapDistinct { it._workItems } filterIsInstance XdIssueWorkItem

        // The relative range is resolved against the current time, and both ends are truncated to
        // UTC midnight so that day-granular item dates can be compared with them.
        val period = report.range.getRange(System.currentTimeMillis())
        val fromInUTC = period.from.toMidnightInUTC()
        val tillInUTC = period.to.toMidnightInUTC()
        val itemsInPeriod = XdIssueWorkItem.filter { entity -> entity.date between (fromInUTC to tillInUTC) }

        // The intersection stays in the query layer; the READ permission check runs per item in
        // memory on the resulting sequence.
        var targetWorkItems =
            (itemsInPeriod intersect issueWorkItem).asSequence()
                .filter {
                    it.isAccessible(Operation.READ)
                }

        val authors = report.authors
        // An empty author set means no author filter, and the same holds for work types below.
        if (!report.authors.isEmpty) {
            targetWorkItems = targetWorkItems.filter {
                it.author in authors
            }
        }
        val workTypes = report.workTypes
        if (!report.workTypes.isEmpty) {
            targetWorkItems = targetWorkItems.filter {
                it.type in workTypes
            }
        }

        // TreeMap keeps group names ordered, so "Bug" is added before "Feature" regardless of item
        // order.
        val groups = TreeMap<String, LoggedWorkGroup>()
        val data = LoggedWorkJson(0, 0, ArrayList())

        targetWorkItems.forEach { workItem ->
            val loggedWork = workItem.asLoggedWork()
            // Items for which groupOf finds no group share a group literally named "null".
            val groupName = report.groupOf(workItem) ?: "null"
            groups.getOrPut(groupName) { data.newGroup(groupName) }.addLoggedWork(loggedWork)
            // The running estimation is folded through the result's calculator once per item,
            // independently of grouping.
            data.estimation = data.calculator.plusEstimation(data.estimation, loggedWork)
        }
        groups.values.forEach(data::addGroup)

        return data
    }

    private fun XdIssueWorkItem.asLoggedWork(): LoggedWorkItem {
        return LoggedWorkItem(
            description, duration, issue.project.timeTrackingSettings.estimate?.let { field ->
                periodFieldType.getValueInMinutes(issue, field.prototype)
            } ?: 0, issue.idReadable, issue.summary, author.visibleName, author.login, type?.name, date.asDateString()
        )
    }

    /**
     * Formats epoch milliseconds as yyyy-MM-dd in UTC, so 0 prints as 1970-01-01.
     */
    private fun Long.asDateString() = ISODateTimeFormat.yearMonthDay().print(DateTime(this, DateTimeZone.UTC))

    /**
     * Precedence is a custom groupBy field first, then the anotherGroupBy kinds, then
     * groupByPresentation; with none set, the result is null.
     */
    private fun XdTimeReport.groupOf(item: XdIssueWorkItem): String? {
        val fmt = ISODateTimeFormat.yearMonthDay()
        if (groupBy != null) {
            val issue = item.issue
            val project = issue.project
            // Yields null when the issue's project does not attach the groupBy field.
            return project.fields.filter { it.prototype eq groupBy }.firstOrNull()?.let { projectCustomField ->
                val value = groupBy?.getValue(issue)
                // Long-valued fields are printed as UTC dates; other values go through the field's
                // renderer, with entities unwrapped first.
                if (groupBy?.type?.valueClass == Long::class.javaPrimitiveType && value != null) {
                    fmt.print(DateTime(value as Long, DateTimeZone.UTC))
                } else {
                    projectCustomField.valueRenderer.getPresentation((value as? XdEntity)?.entity ?: value)
                }
            }
        } else if (anotherGroupBy == XdTimeReportGroupType.WORK_TYPE) {
            return item.type?.name ?: XdWorkItemType.emptyValue
        } else if (anotherGroupBy == XdTimeReportGroupType.WORK_AUTHOR) {
            return item.author.visibleNameWithLogin
        } else if (anotherGroupBy == XdTimeReportGroupType.WORK_AUTHOR_AND_DATE) {
            return "${item.author.visibleNameWithLogin} ${item.date.asDateString()}"
        } else if (groupByPresentation != null) {
            // Returns null when no predefined field matches, and "" when it has no values;
            // multiple value names are joined with spaces.
            return predefinedFieldService.findPredefinedField(groupByPresentation)?.let { field ->
                field.getValues(item.issue.entity, owner.entity, null)?.joinToString(" ") { it.name } ?: ""
            }
        }
        return null
    }
}
