// Stand-in for the host's refactoring list and helpers (jetbrains.charisma.refactoring): a module contributes a
// RefactoringList bean; the host runs its refactorings in order at the start (see jetbrains.youtrack.host.HostRefactorings).
package jetbrains.charisma.refactoring

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.refactoring.XdRefactoring
import mu.KotlinLogging

open class RefactoringList {
    private var refactorings: List<XdRefactoring> = emptyList()

    fun setRefactorings(list: List<XdRefactoring>) {
        refactorings = list
    }

    fun getRefactorings(): List<XdRefactoring> = refactorings
}

object RefactoringUtil {
    private val logger = KotlinLogging.logger {}

    /**
     * Runs [action] on the first [batchSize] entities not yet processed, flushes, and reads [items] again, until none
     * is left: [action] may shrink the sequence (delete what it processes). [message] takes the count as %d.
     */
    @JvmStatic
    fun processInBatchesReducingSequence(message: String, items: EntityIterable, action: (Entity) -> Unit, batchSize: Int) {
        val done = HashSet<Entity>()
        while (true) {
            val batch = items.asSequence().filter { it !in done }.take(batchSize).toList()
            if (batch.isEmpty()) return
            batch.forEach { action(it); done.add(it) }
            flush()
            logger.info { message.format(done.size) }
        }
    }
}
