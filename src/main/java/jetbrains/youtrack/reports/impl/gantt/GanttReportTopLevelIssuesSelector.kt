/*
 * Chooses the top-level issues of a Gantt report. These are the issues that match the report's
 * query in its projects and are permitted for the report owner, minus any issue reached from
 * another permitted issue through the aggregation link. A query with syntax errors, or a report
 * without an aggregation link, ends in an exception.
 */
package jetbrains.youtrack.reports.impl.gantt

import jetbrains.charisma.persistent.parser
import jetbrains.charisma.persistent.permissions
import jetbrains.charisma.smartui.parser.search.IParseResult
import jetbrains.charisma.smartui.parser.searchRequest.ParseErrorException
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.reports.ReportCalculationException
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.flatMapDistinct

object GanttReportTopLevelIssuesSelector {
    fun select(report: XdGanttReport): XdQuery<XdIssue> {
        val aggregationLinkType = report.aggregationLink
        if (aggregationLinkType != null) {
            val user = report.owner
            val context = Context()
            context.selectedProjects = report.projects.entityIterable
            val reportQueryParseResult = parseQuery(report, report.query, context)
            val permittedIssues: XdQuery<XdIssue> = permissions.apply(user.entity, reportQueryParseResult.getIssues(context, user.entity)).asQuery(XdIssue)
            val name = aggregationLinkType.getAssociationName(true)
            // The aggregation association is followed from every permitted issue, and those
            // targets are excluded. If A aggregates B and both match, only A is returned. B is
            // returned when its parent doesn't match.
            return permittedIssues exclude permittedIssues.flatMapDistinct(name, XdIssue)
        } else {
            throw ReportCalculationException("Please select an aggregation link type.")
        }
    }

    /**
     * Any syntax error fails the whole report with a ParseErrorException whose message joins every
     * error. A null query is passed to the parser as it is.
     */
    private fun parseQuery(report: XdGanttReport, externalQuery: String?, context: Context? = null): IParseResult {
        val localContext = context ?: Context()
        val result = parser.parse(report.projects.entityIterable, externalQuery, localContext)
        val parseErrors = result.syntaxErrors.toList()
        if (parseErrors.isNotEmpty()) {
            throw ParseErrorException(parseErrors, localContext as IContext, "Report.query", "The query '$externalQuery' cannot be processed: " + parseErrors.joinToString { it.getMessage(context) })
        }
        return result
    }
}
