/*
 * Preset flat report whose default axis is the predefined project field, sorted by
 * COUNT_INDEX_DESC.
 */
package jetbrains.youtrack.reports.impl.distribution.flat

import jetbrains.charisma.keyword.predefinedFieldProject
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.reports.impl.XdReportAxis
import jetbrains.youtrack.reports.impl.XdReportEntityType
import jetbrains.youtrack.reports.impl.distribution.ColumnsDataJson
import jetbrains.youtrack.reports.impl.distribution.matrix.XdIssueReportSortOrder

class XdIssuesPerProjectReport(entity: Entity) : XdFlatDistributionReport(entity) {
    companion object : XdReportEntityType<ColumnsDataJson, XdIssuesPerProjectReport>("IssuesPerProjectReport")

    override fun constructor() {
        super.constructor()
        xSortOrder = XdIssueReportSortOrder.COUNT_INDEX_DESC
    }

    override fun newDefaultAxis(): XdReportAxis {
        return super.newDefaultAxis().apply {
            // This axis is keyed by a predefined field presentation rather than by
            // customFieldPrototype, which is the only value usedCustomFields reads.
            predefinedFieldPresentation = predefinedFieldProject.presentation
        }
    }
}
