/*
 * Persists a flat distribution report built around one optional axis, with a required sort order
 * link and an integer presentation value. On creation, constructor fills the axis through the
 * overridable newDefaultAxis, so subclasses can preconfigure it. The axis's custom field prototype
 * feeds usedCustomFields. Changes to the sort order or the axis link also force recalculation.
 */
package jetbrains.youtrack.reports.impl.distribution.flat

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.XdReportAxis
import jetbrains.youtrack.reports.impl.XdReportEntityType
import jetbrains.youtrack.reports.impl.distribution.ColumnsDataJson
import jetbrains.youtrack.reports.impl.distribution.matrix.XdIssueReportSortOrder
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.util.hasChanges

open class XdFlatDistributionReport(entity: Entity) : XdReport<ColumnsDataJson>(entity) {
    companion object : XdReportEntityType<ColumnsDataJson, XdFlatDistributionReport>("FlatDistributionReport")

    var xSortOrder by xdLink1(XdIssueReportSortOrder)
    /**
     * With the CASCADE delete policy, deleting the report also deletes its axis.
     */
    var xReportAxis: XdReportAxis? by xdLink0_1(XdReportAxis, onDelete = OnDeletePolicy.CASCADE)

    var presentation by xdIntProp()

    override fun constructor() {
        super.constructor()
        /**
         * The axis is created through the overridable factory, so a subclass's axis defaults are
         * already in place when the entity is first built.
         */
        xReportAxis = newDefaultAxis()
    }

    open fun newDefaultAxis(): XdReportAxis = XdReportAxis.new()

    override val usedCustomFields: Iterable<XdCustomFieldPrototype> get() {
        // Yields an empty list when there is no axis or the axis has no prototype, and a
        // one-element list otherwise.
        return xReportAxis?.let { listOf(it.customFieldPrototype).filterNotNull() } ?: emptyList()
    }

    override fun requiresRecalculation(): Boolean {
        // Changes to presentation are not checked here.
        return super.requiresRecalculation() ||
                hasChanges(XdFlatDistributionReport::xSortOrder) ||
                hasChanges(XdFlatDistributionReport::xReportAxis)
    }
}
