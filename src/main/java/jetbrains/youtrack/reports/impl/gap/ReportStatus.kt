/*
 * Presents the calculation status of a persisted report as a REST entity. The last calculation
 * time, error and error message are stored values read through delegates over the entity.
 * calculationInProgress, progress and the wikified message are derived on each read from the
 * report state, the calculation service and the markup renderer. When an incoming update sets
 * calculationInProgress to true, updateFrom asks reportsService to reset the report.
 */
package jetbrains.youtrack.reports.impl.gap

import jetbrains.charisma.main.long_nullable
import jetbrains.charisma.service.markupRenderFactory
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.Delegate
import jetbrains.gap.resource.metadata.ReadOnlyDelegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.gaprest.db.helpers.directed_enum
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.XdReportState
import jetbrains.youtrack.reports.isOutdated
import jetbrains.youtrack.reports.reportsCalculationService
import jetbrains.youtrack.reports.reportsService
import kotlinx.dnq.toXd

open class ReportStatus : XdDatabaseEntity() {
    override val xdEntity: XdReport<*>
        get() = entity.toXd()

    private val lastCalculatedDelegate: Delegate = long_nullable(this)
    val lastCalculated: Long? by lastCalculatedDelegate

    /**
     * True only while the report state is CALCULATING. Being read-only, it is never written from a
     * client, but updateFrom still reads the incoming value.
     */
    private val calculationInProgressDelegate: ReadOnlyDelegate = readOnlyDelegate(this) { xdEntity.state == XdReportState.CALCULATING }
    val calculationInProgress: Boolean by calculationInProgressDelegate

    /**
     * Asked from the calculation service on every read rather than stored on the entity.
     */
    val progress: Int
        get() = reportsCalculationService.progressOf(entity.toXd())

    private val errorDelegate: Delegate = directed_enum(this, ReportError::class)
    val error: ReportError? by errorDelegate

    private val errorMessageDelegate: Delegate = string(this)
    val errorMessage: String? by errorMessageDelegate

    /**
     * Renders errorMessage as markup, with this report entity passed as the context issue.
     */
    private val wikifiedErrorMessageDelegate: ReadOnlyDelegate = readOnlyDelegate(this) {
        markupRenderFactory.createBuilder()
                .contextIssue(entity)
                .render(errorMessage)
    }
    val wikifiedErrorMessage: String? by wikifiedErrorMessageDelegate

    fun isOutdated(): Boolean {
        return entity.isOutdated()
    }

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        // Only updates that include the flag and set it to true trigger a reset. A false value, or
        // a missing one, leaves the report untouched.
        if (that is ReportStatus && that.provides(ReportStatus::calculationInProgress)) {
            if (that.calculationInProgress) {
                reportsService.reset(entity.toXd())
            }
        }
    }
}
