// The stand-in host's refactoring runner: at the start, runs the refactorings of every RefactoringList bean in their
// order, each in a transaction of its own, skipping those the application metadata records as applied.
package jetbrains.youtrack.host

import jetbrains.charisma.refactoring.RefactoringList
import jetbrains.exodus.entitystore.InMemoryEntityStore
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.persistent.XdApplicationMetaData
import org.springframework.stereotype.Component

@Component
class HostRefactorings : HostStartStep {
    override val order = 10

    override fun run() {
        ServiceLocator.context.getBeansOfType(RefactoringList::class.java).values.flatMap { it.getRefactorings() }.forEach { r ->
            InMemoryEntityStore.transactional {
                val meta = XdApplicationMetaData.instance
                if (!meta.isApplied(r.getName())) r.apply(meta)
            }
        }
    }
}
