// Stand-in for the host's issue links (jetbrains.charisma.links.persistent): a link type read in one direction and the
// issues an issue is linked to that way.
package jetbrains.charisma.links.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdIssueLinkPrototype

/** OUTWARD reads a link from its source to its target, INWARD from its target to its source. */
enum class LinkDirection { OUTWARD, INWARD }

/** The link types the host supplies; their prototypes are found by these names. */
enum class SuppliedIssueLink { RELATES, DEPEND, DUPLICATE, SUBTASK }

class DirectedLink(val prototype: XdIssueLinkPrototype, val direction: LinkDirection)

object IssueLinkPrototypeUtil {
    @JvmStatic fun getLinkedIssues(issue: Entity, link: DirectedLink): Iterable<Entity> =
            issue.getLinks(link.prototype.getAssociationName(link.direction == LinkDirection.OUTWARD))
}
