// Stand-in for the host's date grouping options (jetbrains.youtrack.core.persistent): a persistent enum.
package jetbrains.youtrack.core.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.enum_.XdEnumEntityType

class XdDateGroupingOption(entity: Entity) : XdEnumEntity(entity) {
    companion object : XdEnumEntityType<XdDateGroupingOption>("DateGroupingOption", LegacyStoreContainer) {
        val DAY by enumField {}
        val WEEK by enumField {}
        val MONTH by enumField {}
        val YEAR by enumField {}
    }
}
