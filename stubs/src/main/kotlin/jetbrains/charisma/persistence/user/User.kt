// Stand-in for the host's REST class of users.
package jetbrains.charisma.persistence.user

import jetbrains.youtrack.gaprest.db.util.DatabaseEntityCompanion
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.toXd

open class User : XdDatabaseEntity() {
    companion object : DatabaseEntityCompanion<User>()

    override val xdEntity: XdUser get() = entity.toXd()
    val login: String get() = xdEntity.login
    val fullName: String get() = xdEntity.fullName
}
