/*
 * Defines a persistent two-axis issue distribution report: each report owns an X and a Y axis
 * entity plus a sort order and an optional date grouping per axis. The constructor creates both
 * axes, the custom field list is read from them, and changes to sort or grouping mark the stored
 * result for recalculation.
 */
package jetbrains.youtrack.reports.impl.distribution.matrix

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.XdDateGroupingOption
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.XdReportAxis
import jetbrains.youtrack.reports.impl.XdReportEntityType
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1

class XdMatrixReport(entity: Entity) : XdReport<MatrixReportDataJson>(entity) {
    /**
     * Axes are owned by the report; CASCADE removes them when the report is deleted.
     */
    var xReportAxis by xdLink1(XdReportAxis, onDelete = OnDeletePolicy.CASCADE)
    var yReportAxis by xdLink1(XdReportAxis, onDelete = OnDeletePolicy.CASCADE)
    var xSortOrder by xdLink1(XdIssueReportSortOrder)
    var ySortOrder by xdLink1(XdIssueReportSortOrder)
    var xGrouping by xdLink0_1(XdDateGroupingOption)
    var yGrouping by xdLink0_1(XdDateGroupingOption)
    var presentation by xdIntProp()

    override val type: String = "issueDistribution"

    override val usedCustomFields: Iterable<XdCustomFieldPrototype> get() {
        // Axes without a custom field prototype are dropped, so the result holds zero, one or two
        // prototypes.
        return listOfNotNull(xReportAxis.customFieldPrototype, yReportAxis.customFieldPrototype)
    }

    /**
     * Beyond the base checks, editing any of the four sort or grouping links makes the report
     * stale.
     */
    override fun requiresRecalculation() =
        super.requiresRecalculation() ||
                hasChanges(XdMatrixReport::xSortOrder) ||
                hasChanges(XdMatrixReport::ySortOrder) ||
                hasChanges(XdMatrixReport::xGrouping) ||
                hasChanges(XdMatrixReport::yGrouping)

    override fun constructor() {
        super.constructor()

        // Both required axis links get fresh entities at creation, so they are filled before first
        // use.
        xReportAxis = XdReportAxis.new()
        yReportAxis = XdReportAxis.new()
    }

    /**
     * Stored under the entity type name IssueReport, which differs from the type string above.
     */
    companion object : XdReportEntityType<MatrixReportDataJson, XdMatrixReport>("IssueReport") {
        const val MAX_SIZE = 10000
    }
}
