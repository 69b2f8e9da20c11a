/*
 * Models one task of a Gantt schedule held in memory, with its timing, its place in a task tree
 * and its links to the tasks that block it. addSubtask builds the tree, addRealDependency records
 * links as given, and addGeneratedDependency records leaf-to-leaf links with at most one entry per
 * blocking leaf. Links between two leaves also fill requiredTasksCount and the blocker's
 * dependentTasks. defineLeafParameters must run on each leaf after all its blocking leaves have
 * their own times. defineParentParameters then rolls child values up the tree.
 */
package jetbrains.youtrack.reports.impl.gantt

import jetbrains.youtrack.reports.ReportCalculationException
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.LinkedList

/**
 * localId defaults to the hash of the payload's string form, so payloads with equal text get equal
 * ids.
 */
class MemoryTask<P, A>(
        var estimation: Float,
        var spentTime: Float?,
        val payload: P,
        val assignee: A? = null,
        val startDate: Float = 0f,
        val resolved: Boolean = false,
        val localId: Long = payload.toString().hashCode().toLong()) {

    var topoIndex: Int? = null
    var weight: TaskWeight? = null
    var start: Float? = null
    var end: Float? = null
    var idealStart: Float? = null
    var idealEnd: Float? = null
    var parent: MemoryTask<P, A>? = null

    /**
     * Counts distinct blocking leaves recorded through countDependency; the blocker's
     * dependentTasks set holds the reverse link.
     */
    var requiredTasksCount: Int = 0
    val dependentTasks: MutableCollection<MemoryTask<P, A>> = HashSet()
    val subtasks: MutableList<MemoryTask<P, A>> = LinkedList()
    val realDependencies: MutableList<MemoryDependency<P, A>> = LinkedList()
    /**
     * Keyed by blocking leaf so repeated links from one leaf merge into one dependency; a
     * LinkedHashMap keeps them in insertion order.
     */
    private val generatedDependencyMap = LinkedHashMap<MemoryTask<P, A>, MemoryDependency<P, A>>()
    var firstLeafIndex: Int = 0
    var lastLeafIndex: Int = 0

    val isLeaf get() = subtasks.isEmpty()
    val safeStart get() = start ?: throw ReportCalculationException("Trial to use undefined property 'start' in task $this")
    val safeEnd get() = end ?: throw ReportCalculationException("Trial to use undefined property 'end' in task $this")
    val safeIdealStart get() = idealStart ?: throw ReportCalculationException("Trial to use undefined property 'idealStart' in task $this")
    val safeIdealEnd get() = idealEnd ?: throw ReportCalculationException("Trial to use undefined property 'idealEnd' in task $this")
    val safeTopoIndex get() = topoIndex ?: throw ReportCalculationException("Trial to use undefined property 'topoIndex' in task $this")


    /**
     * Estimation 5 with spent 3 gives 5 while unresolved and 3 once resolved; spent 7 gives 7
     * either way.
     */
    val length get() = if (spentTime != null && (resolved || spentTime!! > estimation)) spentTime!! else estimation

    val generatedDependencies: Collection<MemoryDependency<P, A>> get() = generatedDependencyMap.values

    private fun countDependency(blocking: MemoryTask<P, A>) {
        // The set add succeeds only the first time, so a repeated link between the same two leaves
        // is counted once.
        if (blocking.isLeaf && isLeaf && blocking.dependentTasks.add(this)) {
            ++requiredTasksCount
        }
    }

    fun addSubtask(subtask: MemoryTask<P, A>): Boolean {
        subtask.parent = this
        return subtasks.add(subtask)
    }

    fun addRealDependency(blocking: MemoryTask<P, A>): Boolean {
        countDependency(blocking)
        return realDependencies.add(MemoryDependency(blocking, this))
    }

    fun addGeneratedDependency(blockingLeaf: MemoryTask<P, A>, parentalDependency: MemoryDependency<P, A>) {
        generatedDependencyMap[blockingLeaf].let { dependency ->
            if (dependency == null) {
                countDependency(blockingLeaf)
                generatedDependencyMap[blockingLeaf] = MemoryDependency(blockingLeaf, this, parentalDependency)
            } else {
                dependency.merge(parentalDependency)
            }
        }
    }

    /**
     * Each blocking leaf's end and idealEnd must already be set, or the safe getters throw
     * ReportCalculationException.
     */
    internal fun defineLeafParameters(order: Int) {
        topoIndex = order
        // Blockers ending at 4 and 6 with length 2 give start 6 and end 8; with no generated
        // dependencies the leaf starts at 0.
        start = generatedDependencies.maxByOrNull { it.blocking.safeEnd }?.blocking?.safeEnd ?: 0f
        end = safeStart + length
        // The ideal times use estimation, not length, so spent time never moves them.
        idealStart = generatedDependencies.maxByOrNull { it.blocking.safeIdealEnd }?.blocking?.safeIdealEnd ?: 0f
        idealEnd = safeIdealStart + estimation
    }

    internal fun defineParentParameters() {
        if (subtasks.isNotEmpty()) {
            // Totals are rebuilt from the children; spentTime stays null when it was null, and
            // then child spent time is not added.
            estimation = 0f
            if (spentTime != null) {
                spentTime = 0f
            }

            subtasks.forEach { child ->
                child.defineParentParameters()
                // The parent takes the smallest topoIndex and start and the largest end among its
                // children and any value it already holds; a child without these values throws.
                if (topoIndex == null || child.safeTopoIndex < safeTopoIndex) {
                    topoIndex = child.topoIndex
                }
                if (start == null || child.safeStart < safeStart) {
                    start = child.start
                }
                if (end == null || child.safeEnd > safeEnd) {
                    end = child.end
                }
                if (idealStart == null || child.safeIdealStart < safeIdealStart) {
                    idealStart = child.idealStart
                }
                if (idealEnd == null || child.safeIdealEnd > safeIdealEnd) {
                    idealEnd = child.idealEnd
                }
                child.spentTime?.let {
                    spentTime = spentTime?.plus(it)
                }
                estimation += child.estimation
            }
            // Subtasks are reordered by start, earliest first.
            subtasks.sortBy { it.start }
        }
    }

    /**
     * Equality and hashCode use only the payload, so two tasks with equal payloads count as one in
     * sets and map keys.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MemoryTask<*, *>) return false

        if (payload != other.payload) return false

        return true
    }

    override fun hashCode(): Int {
        return payload.hashCode()
    }

    override fun toString(): String {
        return payload.toString()
    }


}
