/*
 * Exposes a transition distribution report as a resource whose properties are delegates that read
 * and write one underlying persisted entity. The presentation delegate converts between an enum
 * and a stored integer. Report data comes from the reports service as column data and is wrapped
 * together with this report. updateFrom runs the base update first, then copies the range, custom
 * field, sort order, presentation and x axis from another instance. It saves the range or axis
 * objects when needed, instead of only assigning them.
 */
package jetbrains.youtrack.reports.impl.distribution.transition.gap

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.charisma.persistence.customfields.CustomField
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.gap.resource.metadata.simple
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.util.applyLink
import jetbrains.youtrack.gaprest.db.util.save
import jetbrains.youtrack.gaprest.exception.LocalizedFieldException
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.distribution.ColumnsDataJson
import jetbrains.youtrack.reports.impl.distribution.flat.FlatDistributionReportPresentation
import jetbrains.youtrack.reports.impl.distribution.flat.gap.FlatDistributionReportData
import jetbrains.youtrack.reports.impl.distribution.transition.XdAbstractTransitionReport
import jetbrains.youtrack.reports.impl.gap.Report
import jetbrains.youtrack.reports.impl.gap.ReportAxis
import jetbrains.youtrack.reports.impl.gap.axisSortOrderDelegate
import jetbrains.youtrack.reports.impl.gap.ranges.AbstractTimeRange
import jetbrains.youtrack.reports.impl.gap.ranges.TimeRangeLinkDelegate
import jetbrains.youtrack.reports.reportsService
import kotlinx.dnq.toXd
import kotlin.reflect.KProperty

open class AbstractTransitionReport : Report<FlatDistributionReportData>() {
    var range by nullableDelegate<AbstractTimeRange?, AbstractTransitionReport> { TimeRangeLinkDelegate() }
    var customField by directed(CustomField::class).by("customFieldPrototype")
    var xsortOrder by delegate { axisSortOrderDelegate("xSortOrder") }
    var xaxis by directed(ReportAxis::class).by("xAxis")

    // Stored as an integer property: 1 means pie, anything else means default
    var presentation by delegate {
        object : PropertyDelegate<AbstractTransitionReport, FlatDistributionReportPresentation>(simple()) {
            override fun getValue(thisRef: AbstractTransitionReport, property: KProperty<*>): FlatDistributionReportPresentation {
                // The value is read as a nullable boxed Int. A missing property gives null, and
                // that falls to DEFAULT through the else branch.
                val presentationInt = PrimitiveAssociationSemantics.get(thisRef.entity, name(property), Int::class.javaObjectType, null) as Int?
                return when (presentationInt) {
                    0 -> FlatDistributionReportPresentation.DEFAULT
                    1 -> FlatDistributionReportPresentation.PIE
                    else -> FlatDistributionReportPresentation.DEFAULT
                }
            }

            /**
             * PIE writes 1 and DEFAULT writes 0, so a round trip keeps the choice. Any other value
             * raises a localized field error tied to this property name.
             */
            override fun setValue(thisRef: AbstractTransitionReport, property: KProperty<*>, value: FlatDistributionReportPresentation) {

                when (value) {
                    FlatDistributionReportPresentation.PIE -> PrimitiveAssociationSemantics.set(thisRef.entity, name(property), 1, Int::class.javaObjectType)
                    FlatDistributionReportPresentation.DEFAULT -> PrimitiveAssociationSemantics.set(thisRef.entity, name(property), 0, Int::class.javaObjectType)
                    else -> throw LocalizedFieldException(
                            property.name,
                            thisRef.javaClass,
                            null,
                            "FlatDistributionReport.unrecognized_presentation"
                    )
                }
            }
        }
    }

    /**
     * Gives a typed view of the same underlying entity.
     */
    override val xdEntity get() = entity.toXd<XdAbstractTransitionReport>()

    @Suppress("UNCHECKED_CAST")
    override val data
        get(): FlatDistributionReportData? {
            // The reports service may have no data yet. In that case the result is null, not an
            // empty report.
            val data = reportsService.tryGetData(entity.toXd<XdReport<*>>()) as ColumnsDataJson?
            return data?.let { FlatDistributionReportData(it, this) }
        }

    override fun updateFrom(that: Entity) {
        // The base properties are applied before the fields specific to this type.
        super.updateFrom(that)

        apply(that, AbstractTransitionReport::range) {
            // The range is handed to save inside the apply block, so a present range is stored as
            // a persisted object and not only copied.
            it.range?.let { save(it) }
        }
        applyLink(that, AbstractTransitionReport::customField)
        apply(that, AbstractTransitionReport::xsortOrder)
        apply(that, AbstractTransitionReport::presentation)
        if(that.provides(AbstractTransitionReport::xaxis)) {
            // The cast and the non-null assertion expect the source to be this type and to carry
            // an axis whenever it provides one.
            val thatAxis = (that as AbstractTransitionReport).xaxis!!
            // With no axis yet, the incoming one is saved and linked. Otherwise the existing axis
            // is updated in place, which keeps the same axis object.
            if(xaxis == null) {
                xaxis = save(thatAxis)
            } else {
                xaxis!!.updateFrom(thatAxis)
            }
        }
    }
}
