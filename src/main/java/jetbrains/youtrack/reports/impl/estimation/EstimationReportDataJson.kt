/*
 * Holds an estimation report's value type, both sums and its groups, all as strings.
 */
package jetbrains.youtrack.reports.impl.estimation

data class EstimationReportDataJson(
        val valueType: String,
        val itemsEstimationSum: String,
        val groupsEstimationSum: String,
        val groups: List<EstimationReportJsonGroup>
)
