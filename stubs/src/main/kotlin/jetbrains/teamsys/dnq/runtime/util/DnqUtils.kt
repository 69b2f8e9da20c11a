// Stand-in for the host's store access helpers (jetbrains.teamsys.dnq.runtime.util).
package jetbrains.teamsys.dnq.runtime.util

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.database.TransientStoreSession

object DnqUtils {
    @JvmStatic fun getTransientStore(): TransientEntityStore = TransientEntityStore
    /**
     * A fresh session on each call here, where DNQ returns the thread's current session.
     */
    @JvmStatic fun getCurrentTransientSession(): TransientStoreSession = TransientStoreSession()
    @JvmStatic fun getCurrentPersistentSession(): TransientStoreSession = TransientStoreSession()
}
