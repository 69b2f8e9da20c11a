// Stand-in for the host's extension point told when a user is merged into another or deleted
// (jetbrains.charisma.plugins); the host calls the handlers by ascending priority.
package jetbrains.charisma.plugins

import jetbrains.exodus.entitystore.Entity

interface UserMergeHandler {
    fun userMerged(from: Entity, into: Entity)
    fun userDeleted(deleted: Entity, successor: Entity)
    fun priority(): Int
}
