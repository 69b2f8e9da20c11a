/*
 * Persists a report's default group settings as a stored CustomDistributionDefaultGroupSettings
 * entity, inheriting the query list from XdElkaGroupSettings.
 */
package jetbrains.youtrack.reports.impl.elka

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink1

class XdElkaDefaultGroupSettings(entity: Entity) : XdElkaGroupSettings(entity) {
    companion object : XdNaturalEntityType<XdElkaDefaultGroupSettings>("CustomDistributionDefaultGroupSettings", LegacyStoreContainer)

    /**
     * This required link is paired with XdElkaReport::defaultGroup, so deleting the report also
     * deletes these settings.
     */
    val report: XdElkaReport by xdLink1(XdElkaReport::defaultGroup, onTargetDelete = OnDeletePolicy.CASCADE)
}
