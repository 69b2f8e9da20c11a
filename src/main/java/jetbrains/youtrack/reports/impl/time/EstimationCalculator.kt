package jetbrains.youtrack.reports.impl.time

// Adds each issue's estimation only once, however many work items it has
class EstimationCalculator() {
    private val issues = HashSet<String>()

    /**
     * Returns estimation unchanged for an issue this instance has already seen.
     */
    fun plusEstimation(estimation: Int, loggedWork: LoggedWorkItem): Int =
            when {
                issues.contains(loggedWork.issueId) -> estimation
                else -> {
                    issues.add(loggedWork.issueId)
                    estimation + loggedWork.estimation
                }
            }
}
