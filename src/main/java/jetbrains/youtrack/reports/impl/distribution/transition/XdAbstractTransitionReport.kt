/*
 * Persists a report that measures transitions of one custom field's values over a time range.
 * Subclasses supply the source and target field values and say whether only state-type fields are
 * allowed. A fresh axis is attached on creation. Before each flush the field is validated, and any
 * failure aborts the flush with a constraint exception. Changes to the field, range or sort order
 * mark the cached result for recalculation.
 */
package jetbrains.youtrack.reports.impl.distribution.transition

import jetbrains.charisma.customfields.complex.state.singleStateFieldType
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.UserConstraintValidationException
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.reports.impl.RangeReport
import jetbrains.youtrack.reports.impl.XdAbstractTimeRange
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.XdReportAxis
import jetbrains.youtrack.reports.impl.XdReportEntityType
import jetbrains.youtrack.reports.impl.distribution.ColumnsDataJson
import jetbrains.youtrack.reports.impl.distribution.matrix.XdIssueReportSortOrder
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink1

abstract class XdAbstractTransitionReport(
        entity: Entity
) : XdReport<ColumnsDataJson>(entity), RangeReport {

    companion object : XdReportEntityType<ColumnsDataJson, XdAbstractTransitionReport>("AbstractTransitionReport")

    /**
     * Deleting the report also deletes its range.
     */
    var range : XdAbstractTimeRange by xdLink1(XdAbstractTimeRange, onDelete = OnDeletePolicy.CASCADE)
    var customFieldPrototype : XdCustomFieldPrototype by xdLink1(XdCustomFieldPrototype)

    var xSortOrder: XdIssueReportSortOrder by xdLink1(XdIssueReportSortOrder)
    var xAxis: XdReportAxis by xdLink1(XdReportAxis, onDelete = OnDeletePolicy.CASCADE)

    var presentation by xdIntProp()

    abstract fun getSourceBundleElements(allowed: XdQuery<out XdField>): List<XdField>
    abstract fun getTargetBundleElements(allowed: XdQuery<out XdField>): List<XdField>
    abstract val isOnlyStatesFields: Boolean

    override fun constructor() {
        super.constructor()
        // The axis is required, so it is created up front; usedCustomFields later reads its field.
        xAxis = XdReportAxis.new()
    }

    override fun beforeFlush() {
        super.beforeFlush()
        // This runs only when the field or projects changed. It fails if some readable project has
        // no instance of the field: readable projects A and B with instances only in A leave B, so
        // it throws.
        if ((hasChanges(XdAbstractTransitionReport::customFieldPrototype) || hasChanges(XdAbstractTransitionReport::projects)) &&
                !readableProjects.exclude(customFieldPrototype.instances.mapDistinct { it.project }).isEmpty())
        {
            val incompatibleFieldErrorMessage = localizer.localizedMsg("EventTransitionReport.Transition_field_should_be_present_for_all_projects")
            // A removed entity is not attached to the exception; otherwise the entity is passed
            // along with the message.
            throw if (isRemoved) { ConstraintsValidationException(UserConstraintValidationException(incompatibleFieldErrorMessage)) } else { ConstraintsValidationException(UserConstraintValidationException(incompatibleFieldErrorMessage, entity))}
       }

        // This check runs on every flush, whether or not anything changed.
        if (isOnlyStatesFields && customFieldPrototype.type != singleStateFieldType) {
            val incompatibleFieldErrorMessage = localizer.localizedMsg("ReopenedDistributionReport.Transition_field_should_have_type_state")
            throw if (isRemoved) { ConstraintsValidationException(UserConstraintValidationException(incompatibleFieldErrorMessage)) } else { ConstraintsValidationException(UserConstraintValidationException(incompatibleFieldErrorMessage, entity))}
        }
    }

    /**
     * listOfNotNull drops the axis entry when the axis has no field, giving one or two prototypes.
     */
    override val usedCustomFields: Iterable<XdCustomFieldPrototype> get() = listOfNotNull(customFieldPrototype, xAxis.customFieldPrototype)

    override fun requiresRecalculation(): Boolean {
        // Changes to presentation alone do not force recalculation here; only the superclass check
        // can.
        return super.requiresRecalculation() ||
                hasChanges(XdAbstractTransitionReport::customFieldPrototype) ||
                hasChanges(XdAbstractTransitionReport::range) ||
                hasChanges(XdAbstractTransitionReport::xSortOrder)
    }

    override fun findRange() = range
}
