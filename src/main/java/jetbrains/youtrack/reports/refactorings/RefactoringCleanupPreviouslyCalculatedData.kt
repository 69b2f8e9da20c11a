/*
 * Marks every stored report as needing recalculation and clears its previously computed data,
 * working in batches, then records this refactoring as applied.
 */
package jetbrains.youtrack.reports.refactorings

import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.refactoring.processInBatches
import jetbrains.youtrack.reports.impl.XdReport

class RefactoringCleanupPreviouslyCalculatedData : XdRefactoring() {
    override fun apply(meta: XdApplicationMetaData) {
        XdReport.all().processInBatches("cleanup data for %d reports") {
            it.requiresRecalculation = true
            it.data = null
        }
        markApplied()
    }
}
