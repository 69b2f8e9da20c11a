/*
 * Counts, for one report group, how many issues each series matches and returns them as a
 * GroupJson with one count per series, in series order. Each series takes its query from this
 * group's settings or, when the group has none, from the default group's settings. An optional
 * report-wide query is parsed once and intersected with every series. Counts are then narrowed to
 * a date range for created, updated or resolved fields, and to issues the user may see.
 */
package jetbrains.youtrack.reports.impl.elka

import jetbrains.charisma.keyword.predefinedFieldCreated
import jetbrains.charisma.keyword.predefinedFieldResolved
import jetbrains.charisma.keyword.predefinedFieldUpdated
import jetbrains.charisma.main.isNotEmpty
import jetbrains.charisma.parser.dateFieldService
import jetbrains.charisma.parser.requestBuilderFactory
import jetbrains.charisma.persistent.parser
import jetbrains.charisma.persistent.permissions
import jetbrains.charisma.smartui.parser.date.DatePeriod
import jetbrains.charisma.smartui.parser.search.IParseResult
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.mps.internal.collections.runtime.backports.LinkedList
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.reports.ReportCalculationException
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.intersect
import kotlinx.dnq.query.iterator
import kotlinx.dnq.query.queryOf
import kotlinx.dnq.query.size

/**
 * When queries is null, getGroupData falls back to the default group's queries.
 */
internal data class Group(val project: XdProject, val presentation: String, private val queries: XdQuery<XdElkaQuerySettings>?, private val user: XdUser) {

    /**
     * A null range means no date narrowing, and a null or empty reportQuery means no report-wide
     * filter; any parse error throws ReportCalculationException.
     */
    fun getGroupData(range: DatePeriod?, serieses: XdMutableQuery<XdElkaSeriesSettings>, defaultGroup: XdElkaDefaultGroupSettings?, reportQuery: String?): GroupJson {
        var groupQueries = queries
        if (groupQueries == null) {
            groupQueries = defaultGroup?.queries
        }
        val data = LinkedList<Int>()

        var issuesMatchingReportQuery: XdQuery<XdIssue>? = null
        // The report query is parsed and checked once here rather than per series, and its issue
        // set is reused in every intersection below.
        if (reportQuery.isNullOrEmpty().not()) {
            val globalReportContext = Context()
            val reportQueryParseResult = parse(project, reportQuery!!, globalReportContext)
            val errors = reportQueryParseResult.getParseErrors(globalReportContext, user.entity)
            if (errors.isNotEmpty()) {
                throw ReportCalculationException(localizer.localizedMsg("Group.Report_query_{0}_applied_to_group_{1}_contains_errors_{2}", reportQuery.trim(), presentation, errors.joinToString(" ") { it.getMessage(globalReportContext) }))
            }

            issuesMatchingReportQuery = requestBuilderFactory.newRequestBuilder(reportQueryParseResult, globalReportContext).issues().asQuery(XdIssue)
        }

        for (series in serieses) {
            // A series with no matching settings gets an empty query string; if several settings
            // name the same series, the first one found is used.
            val querySettings = groupQueries?.filter { it.series eq series }?.firstOrNull()
            val queryString = querySettings?.query ?: ""
            val context = Context()
            val parseResult = parse(project, queryString, context)
            // Errors are checked only for a non-empty query, so a missing query skips validation
            // and its parse result is used as is.
            if (queryString.isNotEmpty()) {
                val parseErrors = parseResult.getParseErrors(context, user.entity)
                if (parseErrors.isNotEmpty()) {
                    throw ReportCalculationException(localizer.localizedMsg("Group.Query_{0}_for_series_{1}_group_{2}_contains_errors_{3}", queryString, series.name, presentation, parseErrors.joinToString(" ") { it.getMessage(context) }))
                }
            }
            var issues = requestBuilderFactory.newRequestBuilder(parseResult, context).issues().asQuery(XdIssue)
            if (issuesMatchingReportQuery != null) {
                issues = issues.intersect(issuesMatchingReportQuery)
            }
            // The range applies only when the series' field is one of the three predefined date
            // fields; any other field, or none, leaves the count unrestricted by date.
            if (range != null) {
                val field = querySettings?.field

                val xdField = field?.field
                if (xdField == predefinedFieldCreated || xdField == predefinedFieldUpdated || xdField == predefinedFieldResolved) {
                    val value = dateFieldService.createDatePeriodFieldValue(range)
                    issues = issues.intersect(xdField!!.filter(value, null, user.entity).asQuery(XdIssue))
                }
            }
            // Permissions are applied after all other filters, so each count includes only issues
            // this user can see.
            issues = permissions.apply(user.entity, issues.entityIterable).asQuery(XdIssue)

            // size() returns a Long, which is narrowed to Int for the JSON values.
            data.add(issues.size().toInt())
        }
        return GroupJson(presentation, data)
    }

    private fun parse(project: XdProject?, query: String, context: Context): IParseResult {
        // A null project passes null as the project set to the parser.
        val projects = project?.let { XdProject.queryOf(it) }
        return parser.parse(projects?.entityIterable, query, context)
    }
}
