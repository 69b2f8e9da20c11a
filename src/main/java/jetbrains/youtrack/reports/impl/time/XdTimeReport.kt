/*
 * Stores the settings of a time report that is built on the history report base, with logged work
 * as its data. Results can be grouped by a custom field or by one of the fixed group types, and
 * filtered by work authors and work types. The derived properties read only the two grouping
 * links, and changing either link forces the report to be recalculated.
 */
package jetbrains.youtrack.reports.impl.time

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.reports.impl.XdReportEntityType
import jetbrains.youtrack.reports.impl.history.XdAbstractHistoryReport
import jetbrains.youtrack.timetracking.persistence.XdWorkItemType

import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdStringProp
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.util.hasChanges

open class XdTimeReport(entity: Entity) : XdAbstractHistoryReport<LoggedWorkJson>(entity) {

    companion object : XdReportEntityType<LoggedWorkJson, XdTimeReport>("TimeReport")

    /**
     * Deleting the linked field prototype clears this link instead of blocking the delete.
     */
    var groupBy: XdCustomFieldPrototype? by xdLink0_1(XdCustomFieldPrototype, onTargetDelete = OnDeletePolicy.CLEAR)

    var groupByPresentation: String? by xdStringProp()

    var anotherGroupBy: XdTimeReportGroupType? by xdLink0_1(XdTimeReportGroupType)

    val authors: XdMutableQuery<XdUser> by xdLink0_N(XdUser, onTargetDelete = OnDeletePolicy.CLEAR)

    val workTypes: XdMutableQuery<XdWorkItemType> by xdLink0_N(XdWorkItemType, onTargetDelete = OnDeletePolicy.CLEAR)

    val availablePerUser: Boolean
        get() = anotherGroupBy != XdTimeReportGroupType.WORK_AUTHOR

    val groupingName: String
        get() = anotherGroupBy?.localizedName ?: groupBy?.presentation ?: ""

    override fun requiresRecalculation(): Boolean {
        // Changing either grouping link alone marks the report for recalculation, on top of the
        // base class conditions.
        return super.requiresRecalculation() ||
                hasChanges(XdTimeReport::anotherGroupBy) ||
                hasChanges(XdTimeReport::groupBy)
    }
}
