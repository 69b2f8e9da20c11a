/*
 * Accumulates logged work items for one group and keeps the group's total duration and estimation
 * up to date as items arrive.
 */
package jetbrains.youtrack.reports.impl.time

import com.fasterxml.jackson.annotation.JsonIgnore
import java.util.LinkedList

data class LoggedWorkGroup (
    var name: String?,
    var estimation: Int,
    var duration: Int,
    var loggedWork: MutableList<LoggedWorkItem> = LinkedList()
) {

    /**
     * One calculator per group, kept out of JSON and serialization, so an issue's estimation
     * counts once per group.
     */
    @JsonIgnore
    @Transient
    private val calculator = EstimationCalculator()

    /**
     * Only this method updates the totals; items added straight to loggedWork leave estimation and
     * duration unchanged.
     */
    fun addLoggedWork(item: LoggedWorkItem) {
        loggedWork.add(item)
        estimation = calculator.plusEstimation(estimation, item)
        duration += item.duration
    }

}
