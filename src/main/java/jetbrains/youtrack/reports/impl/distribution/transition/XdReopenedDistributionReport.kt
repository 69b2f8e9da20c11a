/*
 * Models a report on reopened issues: allowed fields split into resolved states as transition
 * sources and unresolved states as targets, so only moves from resolved back to unresolved are
 * picked out.
 */
package jetbrains.youtrack.reports.impl.distribution.transition

import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdState
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.reports.impl.XdReportEntityType
import jetbrains.youtrack.reports.impl.distribution.ColumnsDataJson
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asIterable

open class XdReopenedDistributionReport(entity: Entity) : XdAbstractTransitionReport(entity) {
    companion object : XdReportEntityType<ColumnsDataJson, XdReopenedDistributionReport>("ReopenedDistributionReport")

    override val isOnlyStatesFields = true

    override fun getSourceBundleElements(allowed: XdQuery<out XdField>): List<XdField> =
        allowed.asIterable().filter { it is XdState && it.isResolved }

    override fun getTargetBundleElements(allowed: XdQuery<out XdField>): List<XdField> =
        allowed.asIterable().filter { it is XdState && !it.isResolved }
}
