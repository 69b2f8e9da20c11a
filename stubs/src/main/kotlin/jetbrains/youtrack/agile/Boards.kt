// Stand-in for the host's agile boards (minimal): a board with sprints that hold issues.
package jetbrains.youtrack.agile

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.filter
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp

class XdBoard(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdBoard>("Agile", LegacyStoreContainer)

    var name by xdRequiredStringProp()
    val sprints: XdQuery<XdSprint> get() = XdSprint.filter { it.board eq this@XdBoard }
}

class XdSprint(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdSprint>("Sprint", LegacyStoreContainer)

    var name by xdRequiredStringProp()
    var board by xdLink1(XdBoard)
    val issues by xdLink0_N(XdIssue)
}
