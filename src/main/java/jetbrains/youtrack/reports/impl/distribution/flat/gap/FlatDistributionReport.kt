/*
 * Exposes a stored flat distribution report through the resource layer. The x axis, the axis sort
 * order and the presentation are delegated properties over the underlying entity. The data is
 * built from the columns that the reports service holds for the report. The presentation delegate
 * is shared with IssuePerAssigneeReport. updateFrom copies the base report fields first, then the
 * sort order and the presentation, and merges the incoming axis last.
 */
package jetbrains.youtrack.reports.impl.distribution.flat.gap

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.delegate
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.util.save
import jetbrains.youtrack.reports.impl.distribution.flat.FlatDistributionReportPresentation
import jetbrains.youtrack.reports.impl.distribution.flat.XdFlatDistributionReport
import jetbrains.youtrack.reports.impl.gap.IssueReportSortOrder
import jetbrains.youtrack.reports.impl.gap.Report
import jetbrains.youtrack.reports.impl.gap.ReportAxis
import jetbrains.youtrack.reports.impl.gap.axisSortOrderDelegate
import jetbrains.youtrack.reports.reportsService
import kotlinx.dnq.toXd
import kotlin.reflect.KProperty

open class FlatDistributionReport : Report<FlatDistributionReportData>() {
    companion object {
        // Stored as an integer property: 1 means pie, anything else means default
        object PresentationDelegate : PropertyDelegate<Report<*>, FlatDistributionReportPresentation>() {
            /**
             * Reads the property as a nullable Integer. A missing value (null) gives DEFAULT, and
             * so does any number other than 1, so a report that never stored a presentation reads
             * as DEFAULT.
             */
            override fun getValue(thisRef: Report<*>, property: KProperty<*>): FlatDistributionReportPresentation {
                val presentation: Int? = PrimitiveAssociationSemantics.get(thisRef.entity, name(property), Int::class.javaObjectType, null)
                return if (presentation == 1) FlatDistributionReportPresentation.PIE else FlatDistributionReportPresentation.DEFAULT
            }

            /**
             * Stores the enum's id as the Integer. Reading it back gives PIE only when that id is
             * 1.
             */
            override fun setValue(thisRef: Report<*>, property: KProperty<*>, value: FlatDistributionReportPresentation) {
                PrimitiveAssociationSemantics.set(thisRef.entity, name(property), value.id, Int::class.javaObjectType)
            }
        }
    }

    override val xdEntity: XdFlatDistributionReport
        get() = entity.toXd()

    var xaxis: ReportAxis? by directed(ReportAxis::class).by("xReportAxis")
    var xsortOrder: IssueReportSortOrder by delegate { axisSortOrderDelegate("xSortOrder") }
    var presentation: FlatDistributionReportPresentation by delegate { PresentationDelegate }

    /**
     * Null while the reports service has no data for this report; otherwise the stored columns are
     * paired with this report, so each Column can refer back to it.
     */
    override val data: FlatDistributionReportData?
        get() = reportsService.tryGetData(xdEntity)?.let { FlatDistributionReportData(it, this) }

    /**
     * When the incoming entity provides an axis, its xaxis is read with !!, so a provided but null
     * axis throws here rather than clearing the link.
     */
    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        apply(that, FlatDistributionReport::xsortOrder)
        apply(that, FlatDistributionReport::presentation)
        // An existing axis is updated in place; only when none is linked yet is the incoming one saved.
        if (that provides FlatDistributionReport::xaxis) {
            (that as FlatDistributionReport).xaxis!!.let { fromAxis ->
                xaxis?.let { it.updateFrom(fromAxis) } ?: run { xaxis = fromAxis.save() }
            }
        }
    }
}
