/*
 * Orders tasks by an optional field value, using the inherited TimeTaskWeight ordering as a
 * tie-breaker.
 */
package jetbrains.youtrack.reports.impl.gantt

import java.util.Comparator

import jetbrains.youtrack.api.parser.IFieldValue

class FieldValueBasedTaskWeight(
    val fieldValue: IFieldValue<*>?,
    val comparator: Comparator<IFieldValue<*>>,
    task: MemoryTask<*, *>
) : TimeTaskWeight(task), Comparable<FieldValueBasedTaskWeight> {
    /**
     * A null value sorts before any non-null value. Two nulls fall back to super. Non-null values
     * compare in reverse, so higher values come first, and ties fall back to super.
     */
    override fun compareTo(other: FieldValueBasedTaskWeight): Int {
        if (fieldValue == null && other.fieldValue != null) {
            return -1
        } else if (fieldValue == null) {
            return super.compareTo(other)
        } else if (other.fieldValue == null) {
            return 1
        }
        // prefer highest values
        val result = -comparator.compare(fieldValue, other.fieldValue)
        if (result != 0) {
            return result
        }
        return super.compareTo(other)
    }
}
