// Stand-in for the host's issue link types (jetbrains.youtrack.persistent): a name, the names of the two directions,
// and whether it is directed. An issue holds its linked issues as links named by getAssociationName.
package jetbrains.youtrack.persistent

import jetbrains.charisma.links.persistent.DirectedLink
import jetbrains.charisma.links.persistent.LinkDirection
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

class XdIssueLinkPrototype(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdIssueLinkPrototype>("IssueLinkPrototype", LegacyStoreContainer) {
        fun find(name: String): XdIssueLinkPrototype? = all().asSequence().firstOrNull { it.name.equals(name, ignoreCase = true) }
    }

    var name by xdRequiredStringProp()
    var sourceToTarget by xdStringProp()
    var targetToSource by xdStringProp()
    var directed by xdBooleanProp()

    val localizedSourceToTarget: String? get() = sourceToTarget
    val localizedTargetToSource: String? get() = targetToSource

    /** The issue's link holding the issues it links to (outward) or that link to it (inward). */
    fun getAssociationName(outward: Boolean) = "link:$name:" + if (outward) "out" else "in"

    fun getDirectedLink(direction: LinkDirection) = DirectedLink(this, direction)

    /** Links [source] to [target] in both directions. */
    fun link(source: XdIssue, target: XdIssue) {
        source.entity.addLink(getAssociationName(true), target.entity)
        target.entity.addLink(getAssociationName(false), source.entity)
    }
}
