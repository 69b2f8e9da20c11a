// Stand-in for the host's extension point told when a user group is merged into another or deleted
// (jetbrains.charisma.persistence.security).
package jetbrains.charisma.persistence.security

import jetbrains.exodus.entitystore.Entity

interface UserGroupMergeHandler {
    fun groupMerged(from: Entity, to: Entity)
    fun groupDeleted(deleted: Entity, successor: Entity)
    /** Whether anything still refers to the group (the host refuses to delete it silently then). */
    fun hasUsages(group: Entity): Boolean
    fun priority(): Int
}
