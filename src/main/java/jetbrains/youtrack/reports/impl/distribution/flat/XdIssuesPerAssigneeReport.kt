/*
 * Preset flat report whose default axis is the issue assignee field, sorted by COUNT_INDEX_DESC.
 */
package jetbrains.youtrack.reports.impl.distribution.flat

import jetbrains.charisma.customfields.simple.common.xdPrototype
import jetbrains.charisma.service.issueAssignee
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.reports.impl.XdReportAxis
import jetbrains.youtrack.reports.impl.XdReportEntityType
import jetbrains.youtrack.reports.impl.distribution.ColumnsDataJson
import jetbrains.youtrack.reports.impl.distribution.matrix.XdIssueReportSortOrder

class XdIssuesPerAssigneeReport(entity: Entity) : XdFlatDistributionReport(entity) {
    companion object : XdReportEntityType<ColumnsDataJson, XdIssuesPerAssigneeReport>("IssuesPerAssigneeReport")

    override fun constructor() {
        /**
         * The base constructor runs first and creates the axis, and the sort order is then set on
         * top of it.
         */
        super.constructor()
        xSortOrder = XdIssueReportSortOrder.COUNT_INDEX_DESC
    }

    override fun newDefaultAxis(): XdReportAxis {
        // Setting the assignee prototype on the axis makes usedCustomFields report that field.
        return super.newDefaultAxis().apply {
            customFieldPrototype = issueAssignee.xdPrototype
        }
    }
}
