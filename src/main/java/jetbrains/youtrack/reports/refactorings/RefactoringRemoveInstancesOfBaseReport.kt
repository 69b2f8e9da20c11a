/*
 * Deletes every entity of the raw "Report" type, along with one ReportPin that links to it, then
 * marks the refactoring as applied. The reports are read through the persistent session and
 * wrapped for the current transient session.
 */
package jetbrains.youtrack.reports.refactorings

import jetbrains.exodus.query.LinkEqual
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.refactoring.XdRefactoring

open class RefactoringRemoveInstancesOfBaseReport() : XdRefactoring() {
    override fun apply(meta: XdApplicationMetaData) {
        val reports = DnqUtils.getCurrentTransientSession().createPersistentEntityIterableWrapper(
                DnqUtils.getCurrentPersistentSession().getAll("Report")).toList()
        for (report in reports) {
            // Only the first matching pin is removed. Any other pins that link to the same report
            // stay in place.
            val reportPin = QueryOperations.query("ReportPin", LinkEqual("report", report)).firstOrNull()
            reportPin?.delete()
            report.delete()
        }
        markApplied()
    }

    /**
     * This fixed fully qualified name is returned even by subclasses of this open class.
     */
    override fun getName(): String {
        return "jetbrains.youtrack.reports.refactorings.RefactoringRemoveInstancesOfBaseReport"
    }

}
