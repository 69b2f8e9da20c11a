/*
 * Manages the report lifecycle: which reports a user may see, a state machine moving reports
 * between CALCULATING, READY and ERROR, and fetching stored data or the issues behind a report.
 * tryGetData reads data through ReportsDataMapper only for a READY report not flagged for
 * recalculation. Otherwise it clears the data, resets the state and flushes. error and ready
 * finish a calculation by stamping lastCalculated and clearing requiresRecalculation through
 * afterCalculate. issuesOf parses the report query against the report's projects and runs it as
 * the report owner.
 */
package jetbrains.youtrack.reports

import jetbrains.charisma.main.isNotEmpty
import jetbrains.charisma.parser.parseResultUtil
import jetbrains.charisma.parser.requestBuilderFactory
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.parser
import jetbrains.charisma.persistent.xdAllUsersGroup
import jetbrains.charisma.smartui.parser.search.IParseResult
import jetbrains.charisma.smartui.parser.searchRequest.ParseErrorException
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.XdReportState
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.union
import kotlinx.dnq.toXd
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
class ReportsService {
    @Autowired
    private lateinit var reportsDataMapper: ReportsDataMapper

    /**
     * Unions three sets: reports visible to the all-users group, reports visible to the user's
     * other groups but owned by someone else, and the user's own reports; hidden reports are then
     * removed from the whole union.
     */
    fun accessibleReports(user: XdUser = loggedInUser.toXd()): XdQuery<XdReport<Any>> {
        val notOwn = XdReport.filter { it.owner ne user }

        val allVis = XdReport.filter { it.visibleTo eq xdAllUsersGroup }
        // The fold starts from the all-users query, so a user with no other groups still gets
        // those reports.
        val groupVis = user.userGroupsExcludingAllUserGroups.asSequence().fold(allVis) { acc, g ->
            acc.union(notOwn.filter { it.visibleTo eq g })
        }

        return (groupVis union XdReport.filter { it.owner eq user })
                .filter { it.hidden.ne(true) }
    }

    /**
     * A CALCULATING report becomes ERROR and must already carry an error, otherwise afterError
     * throws; a READY report goes back to CALCULATING; any other state is ignored.
     */
    fun error(report: XdReport<*>) {
        val currentState = report.state
        when (currentState) {
            XdReportState.CALCULATING -> {
                report.state = XdReportState.ERROR
                afterError(report)
                afterCalculate(report)
            }

            XdReportState.READY -> report.state = XdReportState.CALCULATING
        }
    }

    fun ready(report: XdReport<*>) {
        // Only a CALCULATING report moves to READY; in any other state the call does nothing.
        if (report.state != null && report.state == XdReportState.CALCULATING) {
            report.state = XdReportState.READY

            afterCalculate(report)
        }
    }

    /**
     * Leaving ERROR clears the stored error first; CALCULATING or null states stay unchanged.
     */
    fun reset(report: XdReport<*>) {
        when (report.state) {
            XdReportState.ERROR -> {
                report.clearError()
                report.state = XdReportState.CALCULATING
            }

            XdReportState.READY -> report.state = XdReportState.CALCULATING
        }
    }

    private fun afterCalculate(report: XdReport<*>) {
        report.lastCalculated = System.currentTimeMillis()
        report.requiresRecalculation = false
    }

    private fun afterError(report: XdReport<*>) {
        if (report.error == null) {
            throw IllegalArgumentException(localizer.localizedMsg("Report state machine.Exception_type_was_not_specified"))
        }
    }

    /**
     * Returns null whenever the data isn't readable: while calculating, after triggering a
     * recalculation, or when the read fails.
     */
    fun <T, W : XdReport<out T>> tryGetData(report: W): T? {
        return when {
            // Example: a READY report with requiresRecalculation true has its data dropped, moves
            // to CALCULATING, and null is returned.
            report.requiresRecalculation && report.state != XdReportState.CALCULATING -> resetAndTriggerCalculation(report).let { null }

            !report.requiresRecalculation && report.state == XdReportState.READY -> {
                try {
                    reportsDataMapper.read(report)
                } catch (e: Exception) {
                    // A failed read is passed to the mapper, then the report is reset so it gets
                    // recalculated.
                    reportsDataMapper.handleReadException(e, report)
                    resetAndTriggerCalculation(report).let { null }
                }
            }

            else -> null
        }
    }

    private fun resetAndTriggerCalculation(report: XdReport<*>) {
        report.data = null
        report.lastCalculated = null
        reset(report)
        // Flushing persists the cleared data and the new state immediately.
        flush()
    }

    fun issuesOf(
        report: XdReport<*>,
        parseResult: IParseResult? = null,
        context: Context = Context(),
        sorted: Boolean = false): XdQuery<XdIssue> {
        // Parses the report's own query within its projects unless a parse result is passed in.
        val parseResultNonNull = parseResult ?: parser.parse(report.projects.entityIterable, report.query, context)

        parseResultNonNull.syntaxErrors.let { syntaxErrors ->
            if (syntaxErrors.isNotEmpty())
                throw ParseErrorException(syntaxErrors.toList(), context, "Report.query", "Can't parse report query")
        }

        // The request runs bound to the report owner as "me" and is secured.
        var builder = requestBuilderFactory.newRequestBuilder(parseResultNonNull, context).me(report.owner.entity).secure()

        // Sorting is applied explicitly only when requested and relevance ordering isn't possible.
        if (sorted && !parseResultUtil.canBeSortedByRelevance(report.owner.entity, parseResultNonNull, null)) {
            builder = builder.sort()
        }

        return builder.issues().asQuery(XdIssue)
    }
}
