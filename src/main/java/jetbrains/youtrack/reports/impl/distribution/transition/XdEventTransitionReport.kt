/*
 * Defines a transition report whose source and target states are user-chosen field links, and
 * picks each side's bundle elements from an allowed query by matching presentation text against
 * those links. Editing either link set makes the report need recalculation on top of the base
 * class checks.
 */
package jetbrains.youtrack.reports.impl.distribution.transition

import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.reports.impl.XdReportEntityType
import jetbrains.youtrack.reports.impl.distribution.ColumnsDataJson
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink0_N

open class XdEventTransitionReport(entity: Entity) : XdAbstractTransitionReport(entity) {
    companion object : XdReportEntityType<ColumnsDataJson, XdEventTransitionReport>("EventTransitionReport")

    /**
     * Deleting a linked field clears it from this set instead of blocking the delete.
     */
    val sourceStates by xdLink0_N(XdField, dbOnDelete = OnDeletePolicy.CLEAR)
    val targetStates by xdLink0_N(XdField, dbOnDelete = OnDeletePolicy.CLEAR)

    override val isOnlyStatesFields = false

    override fun requiresRecalculation() = super.requiresRecalculation() ||
        hasChanges(XdEventTransitionReport::sourceStates) ||
        hasChanges(XdEventTransitionReport::targetStates)

    override fun getSourceBundleElements(allowed: XdQuery<out XdField>): List<XdField> =
        allowed.filterByPresentationOf(sourceStates)

    override fun getTargetBundleElements(allowed: XdQuery<out XdField>): List<XdField> =
        allowed.filterByPresentationOf(targetStates)

    // Keeps the fields whose presentation matches the presentation of one of the given states
    private fun XdQuery<out XdField>.filterByPresentationOf(states: XdQuery<out XdField>): List<XdField> {
        // Matching is by presentation, not identity: with states "Open" and "Fixed", any allowed
        // field shown as "Fixed" is kept, duplicates in the names collapse, and no linked states
        // gives an empty list.
        val stateNames = states.asIterable().map { it.presentation }.toSet()
        return asIterable().filter { it.presentation in stateNames }
    }
}
