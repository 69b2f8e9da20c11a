/*
 * Read-only view over stored EstimationReportDataJson that turns its string estimations into value
 * presentations according to the report's valueType. Every read of the sums or groups goes back to
 * the JSON. For groups, it also looks up each item's issue by id. A missing issue, or one whose
 * deleted property is true, is exposed as null, but its id and estimation are kept. Every accessor
 * except id throws if no JSON was supplied.
 */
package jetbrains.youtrack.reports.impl.estimation.gap

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.persistent.Issue
import jetbrains.youtrack.gaprest.db.util.findEntityById
import jetbrains.youtrack.reports.impl.estimation.EstimationReportDataJson
import jetbrains.youtrack.reports.impl.gap.ReportData

open class EstimationReportData(@JsonIgnore private val _data: EstimationReportDataJson? = null) : ReportData() {

    override val id: String get() {
        return "estimation_data"
    }

    val itemsEstimationSum: ValuePresentation?
        get() = data.itemsEstimationSum.toValue(data.valueType)

    val groupsEstimationSum: ValuePresentation?
        get() = data.groupsEstimationSum.toValue(data.valueType)

    val groups: List<EstimationReportDataGroup>
        get() = data.valueType.let { valueType ->
            data.groups.map {
                EstimationReportDataGroup(it.name,
                        it.items.map {
                            val foundIssue = findEntityById(Issue::class.java, it.issueEntityId) as Issue?

                            // issues marked as deleted are not exposed
                            val deleted = foundIssue?.entity?.getProperty("deleted") as Boolean?
                            val exposedIssue: Issue? = if (deleted == true) {
                                null
                            } else {
                                foundIssue
                            }
                            EstimationReportDataItem(exposedIssue, it.issueEntityId, it.estimation.toValue(
                                    valueType))
                        },
                        it.estimation.toValue(
                                valueType)
                )
            }
        }

    /**
     * Hidden from serialization. Because the constructor argument defaults to null, every
     * data-backed getter fails until real JSON is given.
     */
    @get:JsonIgnore
    private val data: EstimationReportDataJson
        get() = _data ?: throw NullPointerException("Not initialized with json data")
}

/**
 * int and float both map to a number presentation, so valueType "float" with "2.5" yields
 * NumberValuePresentation("2.5"). Any other type throws.
 */
internal fun String.toValue(valueType: String): ValuePresentation = when (valueType) {
    "Period" -> PeriodValuePresentation(this)
    "int" -> NumberValuePresentation(this)
    "float" -> NumberValuePresentation(this)
    else -> throw IllegalStateException("unknown field type $valueType")
}
