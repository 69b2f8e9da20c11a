// Stand-in for the host's REST class of work item types (jetbrains.youtrack.timetracking.gaprest).
package jetbrains.youtrack.timetracking.gaprest

import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.timetracking.persistence.XdWorkItemType
import kotlinx.dnq.toXd

open class WorkItemType : XdDatabaseEntity() {
    override val xdEntity: XdWorkItemType get() = entity.toXd()
    val name: String get() = xdEntity.name
}
