// Stand-in for the host's issue permissions (jetbrains.charisma.persistent.permissions): a user sees the issues of
// the projects he reads.
package jetbrains.charisma.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.readableProjects
import kotlinx.dnq.toXd

object Permissions {
    fun apply(user: Entity, issues: Iterable<Entity>): Iterable<Entity> =
            readableProjects(user.toXd()).let { readable -> issues.filter { it.toXd<XdIssue>().project in readable } }
}

val permissions get() = Permissions
