/*
 * Exception raised when Gantt tasks form a dependency cycle; its message is built lazily from the
 * recorded path. Starting at the first path task whose payload id matches the cycled leaf, each
 * consecutive pair is rendered as one dependency line, and the last task pairs with the cycled
 * leaf to close the loop. A generated dependency that differs from its real one is traced back
 * through parent chains. Any rendering error is logged and replaced by a short fallback text, and
 * wikifyExceptionMessage returns true for the "* " lines.
 */
package jetbrains.youtrack.reports.impl.gantt

import jetbrains.youtrack.reports.ReportCalculationException

import mu.KLogging

class DependencyCycleGanttReportException(
    val path: Set<MemoryTask<*, *>>,
    val cycledLeaf: MemoryTask<*, *>,
    val aggregationLinkName: String,
    val dependencyLinkName: String
) : ReportCalculationException() {

    companion object : KLogging()

    /**
     * Recomputed on every access; the catch covers first() throwing NoSuchElementException when a
     * task has no matching generated dependency or reason.
     */
    override val message: String? get() {
        val dependencyCycleMessage = "The report cannot be calculated. Circular dependency detected."
        return try {
            dependencyCycleMessage + " \n" + translatePathToErrorMessage()
        } catch (e: Exception) {
            logger.error(e) { "cannot render dependency cycle" }
            dependencyCycleMessage + " Preview is not available. Check server logs for details."
        }
    }

    private fun translatePathToErrorMessage(): String {
        val result = StringBuilder()
        // Tasks before this index only lead into the cycle and are skipped; if no id matches,
        // index is -1 and every task is rendered. Example: path A, B, C, D with leaf B gives index
        // 1 and lines for B→C, C→D and D→B.
        val index = path.indexOfFirst { toId(it.payload) == toId(cycledLeaf.payload) }
        path.forEachIndexed { i, task ->
            if (i >= index) {
                result.append(
                    restoreRealDependenciesAndAggregationsAsString(
                        if (i == path.size - 1) cycledLeaf else path.elementAt(i + 1),
                        task
                    )
                )
            }
        }
        return result.toString()
    }

    // Describes a generated dependency together with the real dependency and aggregation chains it was derived from
    private fun restoreRealDependenciesAndAggregationsAsString(
        blocking: MemoryTask<*, *>,
        dependent: MemoryTask<*, *>
    ): String {
        // The current task is the dependent and its successor is the blocking task, so a line
        // reads "* B <dependency link> C".
        var result = "* " + toId(dependent.payload) + " $dependencyLinkName ${toId(blocking.payload)}"

        val generatedDependency = dependent.generatedDependencies.first { it.blocking == blocking }
        // Only the first reason is shown, even when several real dependencies produced this
        // generated one.
        val realDependency = generatedDependency.reasons.first()

        // A mismatch means the generated dependency was inherited through aggregation, so the
        // parent chains that connect it to the real tasks are added.
        if (blocking != realDependency.blocking || dependent != realDependency.dependent) {

            val leftParentChain = ArrayList<MemoryTask<*, *>>()
            if (blocking != realDependency.blocking) {
                leftParentChain.add(blocking)
                var parent = blocking.parent
                // Walks up from the blocking task until the real blocking ancestor; if the root is
                // reached first, the chain is the task plus all its ancestors and no ancestor is
                // appended.
                while (parent != null && parent != realDependency.blocking) {
                    leftParentChain.add(parent)
                    parent = parent.parent
                }
                if (parent != null) {
                    leftParentChain.add(parent)
                }
            }
            val rightParentChain = ArrayList<MemoryTask<*, *>>()
            if (dependent != realDependency.dependent) {
                rightParentChain.add(dependent)
                var parent = dependent.parent
                while (parent != null && parent != realDependency.dependent) {
                    rightParentChain.add(parent)
                    parent = parent.parent
                }
                if (parent != null) {
                    rightParentChain.add(parent)
                }
            }
            result += " (as "
            val list = ArrayList<String>()
            list.add("${toId(realDependency.dependent.payload)} $dependencyLinkName ${toId(realDependency.blocking.payload)}")
            if (leftParentChain.isNotEmpty()) {
                // Reversed so the chain reads from the top ancestor down to the task, for example
                // "X <aggregation link> C" when real blocker X contains C.
                list.add(leftParentChain.reversed().joinToString(separator = " $aggregationLinkName ") {
                    toId(
                        it.payload
                    )
                })
            }
            if (rightParentChain.isNotEmpty()) {
                list.add(rightParentChain.reversed().joinToString(separator = " $aggregationLinkName ") {
                    toId(
                        it.payload
                    )
                })
            }
            // Example output: "* A <dependency link> C (as Y <dependency link> X, X <aggregation
            // link> C)".
            result += list.joinToString(", ") + ")"
        }
        result += "\n"
        return result
    }

    override fun wikifyExceptionMessage() = true
}
