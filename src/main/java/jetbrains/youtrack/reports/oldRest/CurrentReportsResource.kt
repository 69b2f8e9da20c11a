/*
 * Serves REST endpoints under /current/reports that list the reports the logged-in user can
 * access, return one report with its parameters and, when asked, its data, schedule a
 * recalculation, and toggle the caller's pinned flag. Every endpoint first checks that a user is
 * logged in. The single-report endpoints also call assertCanRead before they read or change the
 * report. toDataJAXB turns a report's stored result into a response bean by checking the report's
 * state and concrete type. Agile reports go to AgileReportsAware instead of the type dispatch.
 */
package jetbrains.youtrack.reports.oldRest

import javax.ws.rs.GET
import javax.ws.rs.PUT
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.Response

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint
import jetbrains.charisma.rest.RedirectUnauthorized
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException
import jetbrains.mps.webr.rpc.rest.runtime.Resource
import jetbrains.mps.webr.rpc.rest.runtime.Transformer
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.reports.AgileReportsAware
import jetbrains.youtrack.reports.ReportsCalculationService
import jetbrains.youtrack.reports.ReportsService
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.XdReportState
import jetbrains.youtrack.reports.impl.distribution.ColumnsDataJson
import jetbrains.youtrack.reports.impl.distribution.flat.XdFlatDistributionReport
import jetbrains.youtrack.reports.impl.distribution.matrix.MatrixReportDataJson
import jetbrains.youtrack.reports.impl.distribution.matrix.XdMatrixReport
import jetbrains.youtrack.reports.impl.distribution.transition.XdAbstractTransitionReport
import jetbrains.youtrack.reports.impl.elka.ElkaReportDataJson
import jetbrains.youtrack.reports.impl.elka.XdElkaReport
import jetbrains.youtrack.reports.impl.history.interval.IntervalReportDataJson
import jetbrains.youtrack.reports.impl.history.interval.XdAbstractIntervalReport
import jetbrains.youtrack.reports.impl.history.rate.RateReportDataJson
import jetbrains.youtrack.reports.impl.history.rate.XdRateReport
import jetbrains.youtrack.reports.impl.time.ByUserGrouping
import jetbrains.youtrack.reports.impl.time.LoggedWorkJson
import jetbrains.youtrack.reports.impl.time.TimeReportService
import jetbrains.youtrack.reports.impl.time.XdTimeReport

import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.toXd

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
@Transactional
@Path("/current/reports")
@Produces("application/xml;charset=UTF-8", "application/json;charset=UTF-8")
@RedirectUnauthorized
class CurrentReportsResource : Resource {

    @Autowired
    private lateinit var reportsService: ReportsService
    @Autowired
    private lateinit var reportsCalculationService: ReportsCalculationService
    /**
     * Supplies the parameters part of each single-report response built in getReport.
     */
    @Autowired
    private lateinit var reportParameters : ReportParametersRender
    /**
     * Asked before the type dispatch in toDataJAXB, so agile reports never reach the when
     * branches.
     */
    @Autowired
    private lateinit var agileReportsAware: AgileReportsAware
    @Autowired
    private lateinit var timeReportsService: TimeReportService

    @GET
    @Produces("application/json;charset=UTF-8")
    fun get(): List<ReportBeanShort> {
        IsLoggedInSecurityConstraint.check()
        // The query is sorted ascending by name (the true flag) before it is turned into a list.
        // Each report becomes a short bean that carries no data.
        return reportsService.accessibleReports()
                .sortedBy(XdReport<*>::name, true)
                .asIterable()
                .map { ReportBeanShort(it) }
    }

    @GET
    @Path("/{report}")
    @Produces("application/json;charset=UTF-8")
    fun getReport(
            @Transformer("reportById") @PathParam("report") report: XdReport<*>,
            @QueryParam("fields") fields: String?
    ): ReportBean {
        IsLoggedInSecurityConstraint.check()
        assertCanRead(report)
        // Both stay null unless fields requests them and the report state matches. The bean is
        // then built from whatever was set.
        var data: ReportDataBean? = null
        var oldData: ReportDataBean? = null

        // fields is matched by substring, not parsed. For example, fields=id,reportData turns on
        // the data branch, and a missing or empty fields returns only parameters.
        if (!fields.isNullOrEmpty()) {
            // A READY report needs reportData in fields, but an ERROR report loads data whenever
            // fields is non-empty. For example, fields=id on an ERROR report still sets data to a
            // ReportDataError.
            if ((fields.contains("reportData") && report.state == XdReportState.READY) || report.state == XdReportState.ERROR) {
                data = toDataJAXB(report)
            } else if (fields.contains("oldData") && report.state == XdReportState.CALCULATING) {
                oldData = toDataJAXB(report)
            }
        }

        return ReportWithDataBean(report, reportParameters.parametersOf(report), data, oldData)
    }

    @PUT
    @Path("/{report}/recalculate")
    fun recalculate(
            @Transformer("reportById") @PathParam("report") report: XdReport<*>
    ): Response {
        IsLoggedInSecurityConstraint.check()
        // Read permission alone is enough to trigger a recalculation.
        assertCanRead(report)
        reportsCalculationService.scheduleCalculation(report, true)
        // Pushes the pending scheduling change out before the OK response is returned.
        flush()
        return Response.ok().build()
    }

    @PUT
    @Path("/{report}/togglePinned")
    fun togglePinned(
            @Transformer("reportById") @PathParam("report") report: XdReport<*>
    ): ReportBeanShort {
        IsLoggedInSecurityConstraint.check()
        assertCanRead(report)
        // Pinning is kept per user, so only the caller's flag is read and changed.
        val user = loggedInUser.toXd<XdUser>()
        val pinned = report.isPinned(user)

        // Stores the negation of the current flag, so two calls in a row restore the original
        // state.
        report.setPinned(!pinned, user)

        return ReportBeanShort(report)
    }

    /**
     * Throws ForbiddenException with a localized message when the logged-in user may not read the
     * report. Callers run it before using the report.
     */
    private fun assertCanRead(report: XdReport<*>) {
        if (!report.canRead(loggedInUser.toXd())) {
            throw ForbiddenException(localizer.localizedMsg("canRead.You_don_t_have_premissions_to_view_the_requested_report"))
        }
    }

    /**
     * Returns null when no stored data exists yet or the report type is not handled. Callers then
     * leave data or oldData empty.
     */
    private fun toDataJAXB(report: XdReport<*>): ReportDataBean? {
        // An ERROR report yields an error bean without reading any stored data.
        if (report.state == XdReportState.ERROR) {
            return ReportDataError(report)
        } else {
            // If tryGetData returns null, this method returns null too, so a READY report with no
            // stored result gives no data.
            val o = reportsService.tryGetData(report) ?: return null
            if (agileReportsAware.isAgileReport(report)) {
                return this.agileReportsAware.toJAXB(report, o)
            } else {
                // The raw data is cast to the JSON class each report type uses, and a mismatch
                // throws ClassCastException. Flat and transition reports share
                // FlatDistributionDataBean because both hold ColumnsDataJson.
                return when (report) {
                    is XdElkaReport -> CustomDistributionReportDataBean(report, o as ElkaReportDataJson)
                    is XdFlatDistributionReport -> FlatDistributionDataBean(report, o as ColumnsDataJson)
                    is XdAbstractTransitionReport -> FlatDistributionDataBean(report, o as ColumnsDataJson)
                    is XdAbstractIntervalReport -> IntervalReportDataBean(report, o as IntervalReportDataJson)
                    is XdRateReport -> RateReportDataBean(report, o as RateReportDataJson)
                    is XdMatrixReport -> MatrixReportDataBean(report, o as MatrixReportDataJson)
                    is XdTimeReport -> {
                        // perUser is true only when the report's grouping id equals
                        // ByUserGrouping.id. The logged work is first wrapped by newDataView
                        // before the bean is built.
                        val perUser = ByUserGrouping.id == timeReportsService.findGrouping(report)
                        TimeReportDataBean(report, timeReportsService.newDataView(report, o as LoggedWorkJson), perUser)
                    }
                    else -> null
                }
            }
        }
    }
}
