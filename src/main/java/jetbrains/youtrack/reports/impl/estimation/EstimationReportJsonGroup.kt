/*
 * One named group of an estimation report, with its estimation and items.
 */
package jetbrains.youtrack.reports.impl.estimation

data class EstimationReportJsonGroup(
        val name: String,
        val estimation: String,
        val items: List<EstimationReportJsonItem>
)
