/*
 * Resource for an average-age interval report: it links one custom field and a collection of
 * bundle elements, stored under the names customFieldPrototype and states, and wraps the result of
 * reportsService.tryGetData in IntervalReportData.
 */
package jetbrains.youtrack.reports.impl.history.interval.gap

import jetbrains.charisma.customfields.complex.common.BundleElement
import jetbrains.charisma.persistence.customfields.CustomField
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.applyCollection
import jetbrains.gap.resource.metadata.delegate
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.util.applyLink
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.reports.reportsService
import jetbrains.youtrack.reports.impl.gap.Report
import jetbrains.youtrack.reports.impl.history.interval.XdAverageAgeReport
import kotlinx.dnq.toXd

open class AverageAgeReport : AbstractIntervalReport() {
    override val xdEntity: XdAverageAgeReport get() = entity.toXd()

    var customField: CustomField? by directed(CustomField::class).by("customFieldPrototype")
    var values: Collection<BundleElement> by delegate(Report.valuesDelegateFactory).by("states")

    /**
     * Returns null when tryGetData returns null.
     */
    override val data: IntervalReportData? get() {
        return reportsService.tryGetData(xdEntity)?.let { IntervalReportData(it) }
    }

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        applyLink(that, AverageAgeReport::customField)
        // Each incoming element is mapped through find before the collection is applied; this runs
        // after the base fields and the custom field link have been applied.
        applyCollection(that, AverageAgeReport::values) { it.values.map { it.find() } }
    }

}
