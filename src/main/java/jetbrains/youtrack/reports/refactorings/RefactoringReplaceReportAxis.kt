/*
 * Rebuilds report axes as XdReportAxis entities, points the affected reports at them, and then
 * removes two legacy axis types from the store schema. Each legacy type is walked through the
 * transient session, and every visited entity is deleted whether or not it migrated. Changes are
 * flushed every 100 entities and once more at the end, so a type is dropped only after its pending
 * deletions are written. The private findReport helper turns a report link into a typed wrapper
 * and turns any failure into null, so a broken link only produces a warning.
 */
package jetbrains.youtrack.reports.refactorings

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.XdReportAxis
import jetbrains.youtrack.reports.impl.distribution.flat.XdFlatDistributionReport
import jetbrains.youtrack.reports.impl.distribution.matrix.XdMatrixReport
import jetbrains.youtrack.reports.impl.distribution.transition.XdAbstractTransitionReport
import kotlinx.dnq.session
import kotlinx.dnq.toXd
import mu.KLogging

/**
 * Replaces old report axis entities with new XdReportAxis instances.
 *
 * The only content which is migrated is customFieldPrototype, predefindFieldPresentation, board.
 *
 * 1. Delete all ReportAxis instances
 * 2. Delete all MatrixReportAxis, while migrating content
 * 3. Delete all EventTransitionReportAxis, while migrating content
 * 4. Delete XODB types for MatrixReportAxis, EventTransitionReportAxis
 */
@Suppress("VariableInitializerIsRedundant")
class RefactoringReplaceReportAxis() : XdRefactoring() {
    override fun apply(meta: XdApplicationMetaData) {
        // One counter is reused by both migration phases and is reset before each one.
        var counter: Int = 0
        logger.info { "Deleting ReportAxis instances" }
        // Plain ReportAxis entities are deleted without migrating any of their content.
        transientEntityStore.session.getAll("ReportAxis").forEach { it.delete() }
        flush()

        logger.info { "Migrating MatrixReportAxis instances" }
        counter = 0
        transientEntityStore.session.getAll("MatrixReportAxis")
                .forEach { axis ->
                    val xReport = axis.findReport<XdReport<*>>("asXReport")
                    // A single matrix axis can act as the X axis of one report and the Y axis of
                    // another.
                    val yReport = axis.findReport<XdReport<*>>("asYReport")
                    // An axis with neither report is only logged, but it is still deleted further
                    // down.
                    if (xReport == null && yReport == null) {
                        logger.warn { "MatrixReportAxis $axis has no reports" }
                    } else {
                        val cfp: XdCustomFieldPrototype? = axis.getLink("customFieldPrototype")?.toXd()
                        val predefined: String? = axis.getProperty("predefindFieldPresentation") as String?
                        val board = axis.getLink("board")
                        // The axis counts as having content if at least one of the three values is
                        // set. An empty predefined string counts as missing. For example, cfp
                        // null, predefined "" and board null leads to deleting both reports.
                        if (cfp == null && predefined.isNullOrEmpty() && board == null) {
                            logger.warn { "MatrixReportAxis $axis has no content, its reports will be deleted" }
                            xReport?.delete()
                            yReport?.delete()
                        } else {
                            // When the old axis served as both X and Y, the two reports share this
                            // one new axis.
                            val newAxis = XdReportAxis.new {
                                customFieldPrototype = cfp
                                predefinedFieldPresentation = predefined
                                // The board is an untyped entity, so it is linked through the
                                // underlying entity.
                                entity.setLink("board", board)
                            }
                            // Only flat distribution and matrix reports receive an X axis. Other
                            // report types are left unchanged, but their old axis is still
                            // deleted.
                            when (xReport) {
                                is XdFlatDistributionReport -> xReport.xReportAxis = newAxis
                                is XdMatrixReport -> xReport.xReportAxis = newAxis
                            }
                            when (yReport) {
                                is XdMatrixReport -> yReport.yReportAxis = newAxis
                            }
                        }
                    }
                    // Every axis is counted, including skipped ones, so a flush happens at 100,
                    // 200 and so on.
                    counter++
                    axis.delete()
                    if (counter % 100 == 0) {
                        flush()
                        logger.info {"processed ${counter} MatrixReportAxises"}
                    }
                }
        flush()
        logger.info { "Processed $counter MatrixReportAxises in total" }
        logger.info { "Deleting MatrixReportAxis entity type" }
        // This runs after the final flush, once no MatrixReportAxis instances remain.
        transientEntityStore.deleteEntityTypeRefactoring("MatrixReportAxis")

        counter = 0
        logger.info { "Migrating EventTransitionReportAxis instances" }
        transientEntityStore.session.getAll("EventTransitionReportAxis")
                .forEach { axis ->
                    val report = axis.findReport<XdAbstractTransitionReport>("report")
                    // A missing or unreadable report link is only logged, and the axis is still
                    // deleted.
                    if (report == null) {
                        logger.warn { "EventTransitionReportAxis $axis has no report" }
                    } else {
                        val cfp: XdCustomFieldPrototype? = axis.getLink("customFieldPrototype")?.toXd()
                        val predefined: String? = axis.getProperty("predefindFieldPresentation") as String?
                        val board = axis.getLink("board")
                        if (cfp == null && predefined.isNullOrEmpty() && board == null) {
                            logger.warn { "EventTransitionReportAxis $axis has no content, its report will be deleted" }
                            report.delete()
                        } else {
                            val newAxis = XdReportAxis.new {
                                customFieldPrototype = cfp
                                predefinedFieldPresentation = predefined
                                entity.setLink("board", board)
                            }
                            // For transition reports, the new axis is always assigned as the X
                            // axis.
                            report.xAxis = newAxis
                        }
                    }
                    axis.delete()
                    counter++
                    if (counter % 100 == 0) {
                        flush()
                        logger.info {"processed ${counter} EventTransitionReportAxises"}
                    }
                }
        flush()
        logger.info { "Processed $counter EventTransitionReportAxises in total" }
        logger.info { "Deleting EventTransitionReportAxis entity type" }
        // This runs after the final flush, so the EventTransitionReportAxis type is removed only
        // once its instances are gone.
        transientEntityStore.deleteEntityTypeRefactoring("EventTransitionReportAxis")

        return markApplied()
    }

    /**
     * Reads the named link and wraps it as T. Any exception thrown while reading or wrapping is
     * caught and logged, and the method then returns null.
     */
    private fun <T : XdReport<*>> Entity.findReport(linkName: String): T? {
        var report: T? = null
        try {
            report = getLink(linkName)?.toXd()
        } catch (e: Exception) {
            logger.warn { "Could not find report for axis $this, due to ${e.message}, axis report will be treated as null" }
        }
        return report
    }

    companion object : KLogging()
}
