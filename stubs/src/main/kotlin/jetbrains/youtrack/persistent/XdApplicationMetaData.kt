// Stand-in for the host's application metadata entity (jetbrains.youtrack.persistent): one per store, it keeps the
// names of the refactorings applied so far, in the order they were applied.
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.xdStringProp

class XdApplicationMetaData(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdApplicationMetaData>("ApplicationMetaData", LegacyStoreContainer) {
        val instance: XdApplicationMetaData get() = all().firstOrNull() ?: new()
    }

    private var applied by xdStringProp("appliedRefactorings")

    val appliedRefactorings: List<String> get() = applied?.split('\n') ?: emptyList()

    fun isApplied(name: String) = name in appliedRefactorings

    fun markApplied(name: String) {
        if (!isApplied(name)) applied = (appliedRefactorings + name).joinToString("\n")
    }
}
