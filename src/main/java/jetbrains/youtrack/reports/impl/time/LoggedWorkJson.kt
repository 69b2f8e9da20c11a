package jetbrains.youtrack.reports.impl.time

import com.fasterxml.jackson.annotation.JsonIgnore
import java.util.ArrayList
import java.util.LinkedList

data class LoggedWorkJson(
    var estimation: Int,
    var duration: Int,
    var groups: MutableList<LoggedWorkGroup> = LinkedList()
) {
    /**
     * Helper state kept out of JSON output and Java serialization.
     */
    @Transient
    @JsonIgnore
    internal val calculator = EstimationCalculator()

    fun addGroup(group: LoggedWorkGroup) {
        groups.add(group)
        // Only duration is summed per added group; estimation stays unchanged here.
        duration += group.duration
    }

    // Creates an empty group; it is not added to this report until addGroup is called
    fun newGroup(name: String?) = LoggedWorkGroup(name, 0, 0, ArrayList())
}
