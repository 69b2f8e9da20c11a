/*
 * Deletes every entity of two retired report types, handling one type at a time through the shared
 * transient store session, then marks the refactoring as applied.
 */
package jetbrains.youtrack.reports.refactorings

import jetbrains.charisma.refactoring.RefactoringUtil
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.refactoring.XdRefactoring
import kotlinx.dnq.session
import mu.KLogging

class RefactoringRemoveObsoleteTypesReports() : XdRefactoring() {
    override fun apply(meta: XdApplicationMetaData) {
        listOf("ReopeningRateReport", "VerifyingRateReport").forEach { reportType ->
            logger.info { "Removing obsolete reports of type '$reportType'" }
            val allRemoveReports = transientEntityStore.session.getAll(reportType)
            // A batching helper does the deletion in groups of 100. The message is a template
            // whose %d receives a count, and the type name is added to the message at runtime.
            RefactoringUtil.processInBatchesReducingSequence(
                    "Deleted obsolete %d reports '" + reportType + "' with axis",
                    allRemoveReports,
                    { it.delete() },
                    100
            )
        }
        markApplied()
    }

    /**
     * The companion object provides the logger used in apply.
     */
    companion object : KLogging()
}
