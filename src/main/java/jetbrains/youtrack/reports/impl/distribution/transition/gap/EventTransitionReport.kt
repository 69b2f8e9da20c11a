/*
 * Exposes a stored event transition report as a resource with source and target state collections.
 * The collections are read and written through the shared values delegate, and updateFrom copies
 * both of them from an incoming resource after the base fields.
 */
package jetbrains.youtrack.reports.impl.distribution.transition.gap

import jetbrains.charisma.customfields.complex.common.BundleElement
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.applyCollection
import jetbrains.gap.resource.metadata.delegate
import jetbrains.youtrack.reports.impl.distribution.flat.gap.FlatDistributionReportData
import jetbrains.youtrack.reports.impl.distribution.transition.XdEventTransitionReport
import jetbrains.youtrack.reports.impl.gap.Report
import jetbrains.youtrack.gaprest.db.util.find
import kotlinx.dnq.toXd

open class EventTransitionReport : AbstractTransitionReport() {

    override val xdEntity get() = (entity as Entity).toXd<XdEventTransitionReport>()

    /**
     * Backed by the entity's "sourceStates" link. targetValues uses the same delegate factory on
     * "targetStates".
     */
    var sourceValues: Collection<BundleElement> by delegate(Report.valuesDelegateFactory).by("sourceStates")

    var targetValues: Collection<BundleElement> by delegate(Report.valuesDelegateFactory).by("targetStates")

    override val data: FlatDistributionReportData?
        get() = super.data

    /**
     * The base fields are applied first. Then each incoming element in both collections is
     * resolved with find() before it is stored.
     */
    override fun updateFrom(that: jetbrains.gap.resource.Entity) {
        super.updateFrom(that)
        applyCollection(that, EventTransitionReport::sourceValues) { it.sourceValues.map { value -> value.find() } }
        applyCollection(that, EventTransitionReport::targetValues) { it.targetValues.map { value -> value.find() } }
    }
}
