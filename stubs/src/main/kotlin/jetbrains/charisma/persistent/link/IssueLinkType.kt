// Stand-in for the host's REST class of issue link types and the presentation of a link direction
// (jetbrains.charisma.persistent.link).
package jetbrains.charisma.persistent.link

import jetbrains.charisma.links.persistent.LinkDirection
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import kotlinx.dnq.toXd

open class IssueLinkType : XdDatabaseEntity() {
    override val xdEntity: XdIssueLinkPrototype get() = entity.toXd()
    val name: String get() = xdEntity.name
}

/** OUTWARD gives "outward". */
fun LinkDirection.presentation(): String = name.lowercase()
