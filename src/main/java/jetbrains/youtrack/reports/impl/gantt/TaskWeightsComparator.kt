/*
 * Compares task weights only when both are comparable or null, with null ordered first; any other
 * pair counts as equal.
 */
package jetbrains.youtrack.reports.impl.gantt

import java.util.Comparator

object TaskWeightsComparator : Comparator<TaskWeight> {

    override fun compare(o1: TaskWeight?, o2: TaskWeight?): Int {
        return if ((o1 == null || o1 is Comparable<*>) && (o2 == null || o2 is Comparable<*>)) {
            compareValues(o1 as Comparable<*>?, o2 as Comparable<*>?)
        } else 0
    }
}
