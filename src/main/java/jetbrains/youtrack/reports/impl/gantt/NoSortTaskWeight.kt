/*
 * Orders weights by time weight and breaks ties by assigneeWeight, which starts at zero.
 */
package jetbrains.youtrack.reports.impl.gantt

class NoSortTaskWeight(task: MemoryTask<*, *>) : TimeTaskWeight(task), Comparable<NoSortTaskWeight> {

    var assigneeWeight = 0

    override fun compareTo(other: NoSortTaskWeight): Int {
        return super.compareTo(other).let { if (it == 0) assigneeWeight.compareTo(other.assigneeWeight) else it }
    }

}
