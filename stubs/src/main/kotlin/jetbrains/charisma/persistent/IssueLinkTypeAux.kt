// Stand-in for the host's supplied link types (jetbrains.charisma.persistent.issueLinkTypeAux).
package jetbrains.charisma.persistent

import jetbrains.charisma.links.persistent.SuppliedIssueLink
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdIssueLinkPrototype

object IssueLinkTypeAux {
    val subtask: Entity? get() = XdIssueLinkPrototype.find(SuppliedIssueLink.SUBTASK.name)?.entity
}

val issueLinkTypeAux get() = IssueLinkTypeAux
