/*
 * Serves the "reports" REST collection. getAll starts from the reports the service lists as
 * accessible and narrows them by the pinned, owned, name and types query parameters. Each element
 * resource adds CSV and XLSX export endpoints. Both endpoints look up the report's renderer in the
 * "youtrackReportSettingsList" bean and stream its export data source through the exporter
 * registered for the MIME type. Updates need either of two permissions.
 */
package jetbrains.youtrack.reports

import javax.servlet.http.HttpServletResponse
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.Context
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter
import jetbrains.gap.resource.components.impl.entity.RootSequenceElementResource
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.reports.dataExporterFactory
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.resource.XodusRootEntitySequenceResource
import jetbrains.youtrack.gaprest.filters.ReadWriteTransactional
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.reports.impl.XdReportPin
import jetbrains.youtrack.reports.impl.gap.Report
import kotlin.Pair
import kotlinx.dnq.query.*
import kotlinx.dnq.toXd
import org.springframework.beans.factory.annotation.Autowired
import webr.framework.controller.BaseApplication

@Path("reports")
class ReportsResource : XodusRootEntitySequenceResource<DatabaseEntity>(
    transientEntityStore,
    arrayOf<Pair<String, Any>>(),
    reportTypeMapping
) {

    /**
     * Injected by Spring and used only by getAll, so it must be set before any listing request.
     */
    @Autowired
    private lateinit var reportsService: ReportsService

    override fun getAll(): Sequence<DatabaseEntity> {
        val request = BaseApplication.getRequest()
        // toBoolean yields true only for "true" in any letter case, so a missing parameter or any
        // other value disables the filter.
        val onlyPinned = request.getParameter("pinned")?.toBoolean() ?: false
        val onlyOwned = request.getParameter("owned")?.toBoolean() ?: false
        val name = request.getParameter("name")
        val types = request.getParameter("types")?.split(",")

        var allReports = reportsService.accessibleReports()

        if (onlyPinned) {
            // Keeps only reports the current user has pinned, and his own ones without a pin of his
            // (pinned for their owner, as XdReportPin.isPinned has it); mapDistinct makes a report
            // pinned more than once count once.
            val pins = XdReportPin.filter { it.user eq loggedInUser.toXd() }
            allReports = allReports.intersect(pins.filter { it.pinned eq true }.mapDistinct { it.report })
                .union(allReports.filter { it.owner eq loggedInUser.toXd() }.exclude(pins.mapDistinct { it.report }))
        }
        // Filters apply in sequence, so pinned=true&owned=true keeps only the caller's own reports
        // that survived the pinned step.
        if (onlyOwned) {
            allReports = allReports.filter { it.owner eq loggedInUser.toXd() }
        }
        if (name != null) {
            // This is a prefix match on the report name, so name=Bug keeps "Bugs by state" but not
            // "Open bugs".
            allReports = allReports.filter { it.name startsWith name }
        }

        // Without a "types" parameter every report type is kept
        return allReports.asSequence()
            .map { typeMapping.wrap(it.entity) }
            .filter { types?.contains(it.javaClass.simpleName) != false }
    }

    override fun getElementResource(element: DatabaseEntity): Any {
        return object: RootSequenceElementResource<DatabaseEntity>(element, this@ReportsResource),
            DelegateBasedSubResourceGetter<DatabaseEntity> {

            /**
             * Overridden only to put the entity read under ReadWriteTransactional.
             */
            @ReadWriteTransactional
            override fun getEntity(): Entity {
                return super.getEntity()
            }

            @GET
            @Path("export/csv")
            @Produces("text/csv")
            @ReadWriteTransactional
            fun exportReportCsv(@Context response: HttpServletResponse) {
                // The cast assumes every element of this collection is wrapped as a Report.
                val report = this.entity as Report<*>
                val xdReport = report.xdEntity

                // If no renderer is registered for the report's type, the request ends with 404
                // and names that type.
                val renderer = ServiceLocator.getBean("youtrackReportSettingsList").run {
                    (this as ReportsSettingsImpl).getByReport(xdReport)
                } ?: throw NotFoundException("Report type ${xdReport.type} not found")

                // The CSV exporter must be registered, because !! throws if forMime returns null.
                dataExporterFactory
                    .forMime("text/csv")!!
                    .export(renderer.getExportDataSource(xdReport), response)
            }

            @GET
            @Path("export/xlsx")
            @Produces("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
            @ReadWriteTransactional
            fun exportReportXlsx(@Context response: HttpServletResponse) {
                val report = this.entity as Report<*>
                val xdReport = report.xdEntity

                val renderer = ServiceLocator.getBean("youtrackReportSettingsList").run {
                    (this as ReportsSettingsImpl).getByReport(xdReport)
                } ?: throw NotFoundException("Report type ${xdReport.type} not found")

                dataExporterFactory
                    .forMime("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")!!
                    .export(renderer.getExportDataSource(xdReport), response)
            }
        }
    }

    /**
     * Access passes when the logged-in user holds either ADMIN_UPDATE_APP or CREATE_WATCH_FOLDER.
     */
    override fun assertUpdateAccess() {
        assertAccess(
            hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP) ||
                    hasPermission(loggedInUser, Permission.CREATE_WATCH_FOLDER)
        )
    }
}
