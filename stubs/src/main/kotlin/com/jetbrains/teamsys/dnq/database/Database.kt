// Stand-in for the host store's persistent class base and entity operations (com.jetbrains.teamsys.dnq.database).
package com.jetbrains.teamsys.dnq.database

import jetbrains.exodus.entitystore.Entity

open class BasePersistentClassImpl

object EntityOperations {
    @JvmStatic fun remove(e: Entity?) {
        e?.delete()
    }
}
