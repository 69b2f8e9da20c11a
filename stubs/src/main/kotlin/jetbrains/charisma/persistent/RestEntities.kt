// Stand-in for the host's REST classes of projects, issues and named date ranges.
package jetbrains.charisma.persistent

import jetbrains.gap.resource.Secured
import jetbrains.youtrack.gaprest.db.util.EnumXdEntity
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdNamedRange
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.readableProjects
import kotlinx.dnq.toXd

open class Project : XdDatabaseEntity(), Secured {
    override val xdEntity: XdProject get() = entity.toXd()
    val name: String get() = xdEntity.name
    val shortName: String get() = xdEntity.shortName

    /** A user reads the projects of his groups. */
    override fun canAccess() = xdEntity in readableProjects(loggedInUser.toXd<XdUser>())
    override fun canUpdate() = false
}

open class Issue : XdDatabaseEntity() {
    override val xdEntity: XdIssue get() = entity.toXd()
    val issueId: String? get() = xdEntity.idReadable
    val summary: String? get() = xdEntity.summary
    val resolved: Long? get() = xdEntity.resolved
}

open class NamedRange : EnumXdEntity() {
    override val xdEntity: XdNamedRange get() = entity.toXd()
}
