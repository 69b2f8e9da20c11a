/*
 * One issue's estimation entry, keyed by the issue entity id string.
 */
package jetbrains.youtrack.reports.impl.estimation

data class EstimationReportJsonItem(
        val issueEntityId: String,
        val estimation: String
)
