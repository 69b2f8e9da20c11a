/*
 * Pairs a blocking task with a dependent one, plus a mutable list of other dependencies given as
 * reasons.
 */
package jetbrains.youtrack.reports.impl.gantt

import java.util.LinkedList

open class MemoryDependency<P, A>(
    val blocking: MemoryTask<P, A>,
    val dependent: MemoryTask<P, A>,
    reason: MemoryDependency<P, A>? = null
) {

    val reasons: MutableList<MemoryDependency<P, A>> = if (reason == null) LinkedList() else LinkedList(listOf(reason))

    /**
     * Appends only the other dependency's reasons, duplicates included.
     */
    fun merge(dependency: MemoryDependency<P, A>) {
        reasons.addAll(dependency.reasons)
    }

}
