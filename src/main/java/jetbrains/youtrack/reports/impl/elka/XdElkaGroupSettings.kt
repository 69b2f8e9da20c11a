/*
 * Abstract persistent base for group settings; the default-group and per-project subclasses share
 * its queries link.
 */
package jetbrains.youtrack.reports.impl.elka

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink0_N

abstract class XdElkaGroupSettings(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdElkaGroupSettings>("CustomDistributionGroupSettings", LegacyStoreContainer)

    /**
     * Deleting a referenced query settings entity only removes it from this list and leaves the
     * group settings in place.
     */
    val queries by xdLink0_N(XdElkaQuerySettings, onTargetDelete = OnDeletePolicy.CLEAR)
}
