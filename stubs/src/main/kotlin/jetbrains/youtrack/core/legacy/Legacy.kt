// Stand-in for the host's legacy store glue (jetbrains.youtrack.core.legacy).
package jetbrains.youtrack.core.legacy

import jetbrains.exodus.entitystore.InMemoryEntityStore
import kotlinx.dnq.store.container.StoreContainer

object LegacyStoreContainer : StoreContainer

/** Makes the changes of the current transaction visible to others. */
fun flush() {
    InMemoryEntityStore.currentTransaction?.flush() ?: throw IllegalStateException("No transaction")
}
