/*
 * Persists an estimation report that links one required estimation custom field and an optional
 * grouping, which is either a custom field prototype (groupBy) or a predefined presentation
 * string. The grouping is read in two ways: as a parsed IField through a FilterFieldAdapter over
 * the groupByPresentation and groupBy properties and the board link, or through a FieldProvider. A
 * change to the estimation field or to either grouping property marks the report for
 * recalculation.
 */
package jetbrains.youtrack.reports.impl.estimation

import jetbrains.charisma.customfields.persistence.FieldProvider
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.keyword.FilterFieldAdapter
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.XdReportEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdStringProp

class XdEstimationReport(entity: Entity) : XdReport<EstimationReportDataJson>(entity) {

    companion object : XdReportEntityType<EstimationReportDataJson, XdEstimationReport>("EstimationReport") {
        const val GROUP_BY_BOARD_LINK = "groupByBoard"
    }

    /**
     * This link is required, and deleting the prototype deletes this report as well, whereas
     * deleting the grouping prototype below only clears groupBy.
     */
    var estimationField by xdLink1(XdCustomFieldPrototype, onDeletePolicy = OnDeletePolicy.CASCADE)

    var groupBy by xdLink0_1(XdCustomFieldPrototype, onDeletePolicy = OnDeletePolicy.CLEAR)
    var groupByPresentation by xdStringProp()

    private val fieldAdapter: FilterFieldAdapter
        get() = FilterFieldAdapter("groupByPresentation", "groupBy", GROUP_BY_BOARD_LINK)

    val filterField: IField? get() = fieldAdapter.getField(entity)

    val fieldProvider: FieldProvider
        get() = object : FieldProvider {
            override val predefinedFieldPresentation: String? get() {
                return groupByPresentation
            }

            override val customFieldPrototype: XdCustomFieldPrototype? get() {
                return groupBy
            }
        }

    override val usedCustomFields: Iterable<XdCustomFieldPrototype> get() {
        return listOf(estimationField)
    }

    override fun requiresRecalculation(): Boolean {
        return super.requiresRecalculation() || this.hasChanges(XdEstimationReport::estimationField) ||
                this.hasChanges(XdEstimationReport::groupBy) || this.hasChanges(XdEstimationReport::groupByPresentation)
    }
}
