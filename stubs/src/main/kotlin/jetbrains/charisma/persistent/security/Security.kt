// Stand-in for the host's REST class of groups and its permission checks (jetbrains.charisma.persistent.security).
package jetbrains.charisma.persistent.security

import jetbrains.charisma.persistent.hasPermission
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.util.DatabaseEntityCompanion
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import kotlinx.dnq.toXd
import javax.ws.rs.ForbiddenException

open class UserGroup : XdDatabaseEntity() {
    companion object : DatabaseEntityCompanion<UserGroup>()

    override val xdEntity: XdUserGroup get() = entity.toXd()
    val name: String get() = xdEntity.name
}

/** Whether the user's groups grant the permission. */
fun hasPermission(user: Entity, permission: Permission): Boolean = user.toXd<XdUser>().hasPermission(permission)

/** Refuses the request (403) unless [granted]. */
fun assertAccess(granted: Boolean) {
    if (!granted) throw ForbiddenException("Access denied")
}
