/*
 * Exposes a stored matrix report as a resource entity with two axes, a sort order and optional
 * date grouping for each axis, and a presentation mode. Each property is delegated to a named
 * field or link on the underlying entity, so reads and writes go straight to storage. `data` gets
 * computed results from `reportsService` and wraps them together with this report. `updateFrom`
 * copies the base report fields, then the scalar settings, then merges each axis.
 */
package jetbrains.youtrack.reports.impl.distribution.matrix.gap

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.util.save
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.distribution.matrix.MatrixReportDataJson
import jetbrains.youtrack.reports.impl.distribution.matrix.XdMatrixReport
import jetbrains.youtrack.reports.impl.gap.IssueReportSortOrder
import jetbrains.youtrack.reports.impl.gap.Report
import jetbrains.youtrack.reports.impl.gap.ReportAxis
import jetbrains.youtrack.reports.impl.gap.axisSortOrderDelegate
import jetbrains.youtrack.reports.reportsService

import kotlin.reflect.KProperty

import kotlinx.dnq.toXd

open class MatrixReport : Report<MatrixReportData>() {
    override val xdEntity: XdMatrixReport
        get() = entity.toXd()

    /**
     * Axes are linked entities stored under "xReportAxis" and "yReportAxis", and they stay null
     * until one is assigned.
     */
    var xaxis: ReportAxis? by directed(ReportAxis::class).by("xReportAxis")
    var yaxis: ReportAxis? by directed(ReportAxis::class).by("yReportAxis")
    var xsortOrder: IssueReportSortOrder by delegate { axisSortOrderDelegate("xSortOrder") }
    var ysortOrder: IssueReportSortOrder by delegate { axisSortOrderDelegate("ySortOrder") }
    /**
     * Grouping is nullable; with no stored value, the axis has no date grouping.
     */
    var xgrouping: DateGroupingOption? by nullableDelegate { dateGroupingOptionDelegate("xGrouping") }
    var ygrouping: DateGroupingOption? by nullableDelegate { dateGroupingOptionDelegate("yGrouping") }

    // Stored as the enum ordinal; only the value 1 is read back as MATRIX, anything else as DEFAULT
    var presentation: IssueReportPresentation by delegate {
        object : PropertyDelegate<MatrixReport, IssueReportPresentation>() {
            override fun getValue(thisRef: MatrixReport, property: KProperty<*>): IssueReportPresentation {
                // The value is read as a boxed Int, so a missing field gives null rather than
                // zero.
                val integer: Int? = PrimitiveAssociationSemantics.get(thisRef.entity, name(property), Int::class.javaObjectType, null)
                return if (integer == null || integer != 1) IssueReportPresentation.DEFAULT else IssueReportPresentation.MATRIX
            }

            override fun setValue(thisRef: MatrixReport, property: KProperty<*>, value: IssueReportPresentation) {
                PrimitiveAssociationSemantics.set(thisRef.entity, name(property), value.ordinal, Int::class.javaObjectType)
            }
        }
    }

    /**
     * Yields null when the service has no data; otherwise the result is cast to
     * `MatrixReportDataJson`, which throws if the service returns another type.
     */
    override val data: MatrixReportData?
        get() =
            reportsService.tryGetData(entity.toXd<XdReport<*>>())?.let { data ->
                MatrixReportData(data as MatrixReportDataJson, this)
            }

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        // The scalar settings are applied only after `super.updateFrom`, so the base report fields
        // are already copied.
        arrayListOf(MatrixReport::ysortOrder,
                MatrixReport::ygrouping,
                MatrixReport::xsortOrder,
                MatrixReport::xgrouping,
                MatrixReport::presentation).forEach { apply(that, it) }
        // An existing x axis is updated in place and keeps its identity; if there is none, the
        // incoming axis is saved and linked instead.
        if (that provides MatrixReport::xaxis) {
            (that as MatrixReport).xaxis!!.let { fromAxis ->
                xaxis?.let { it.updateFrom(fromAxis) } ?: run { xaxis = fromAxis.save() }
            }
        }
        // The y axis is merged the same way, and `!!` throws if the provided axis is null.
        if (that provides MatrixReport::yaxis) {
            (that as MatrixReport).yaxis!!.let { fromAxis ->
                yaxis?.let { it.updateFrom(fromAxis) } ?: run { yaxis = fromAxis.save() }
            }
        }
    }
}
