/*
 * Orders Gantt task weights by custom order position, then by the inherited time weight, then by
 * the task's local id.
 */
package jetbrains.youtrack.reports.impl.gantt

class CustomOrderBasedWeight(
  task: MemoryTask<*, *>,
  var positionInOrder: Int = Int.MAX_VALUE
) : TimeTaskWeight(task), Comparable<CustomOrderBasedWeight> {
  val localId: Long = task.localId

  /**
   * Position and localId are compared in reverse, so a weight at position 1 is greater than one at
   * position 5, and the default Int.MAX_VALUE is lowest.
   */
  override fun compareTo(other: CustomOrderBasedWeight): Int {
    var result = positionInOrder.compareTo(other.positionInOrder).unaryMinus()
    if (result != 0) return result

    result = super.compareTo(other)
    if (result != 0) return result

    return localId.compareTo(other.localId).unaryMinus()
  }
}
