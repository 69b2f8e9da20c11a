// Stand-in for the host's issue folders (saved searches, tags): only the entity type.
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType

open class XdIssueFolder(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdIssueFolder>("IssueFolder", LegacyStoreContainer)
}
