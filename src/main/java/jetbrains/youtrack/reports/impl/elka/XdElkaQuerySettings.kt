/*
 * Persisted entity holding one chart query: an optional query string tied to a required series and
 * an owned axis, stored under the entity type name given in the companion.
 */
package jetbrains.youtrack.reports.impl.elka

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdChild1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdStringProp

class XdElkaQuerySettings(entity: Entity) : XdEntity(entity) {

    companion object : XdNaturalEntityType<XdElkaQuerySettings>("CustomDistributionQuerySettings", LegacyStoreContainer)

    /**
     * Required link, so exactly one series must be set.
     */
    var series: XdElkaSeriesSettings by xdLink1(XdElkaSeriesSettings)
    var query: String? by xdStringProp()
    /**
     * Required child whose parent link is XdElkaAxis.settings, so the axis belongs to these
     * settings.
     */
    var field: XdElkaAxis by xdChild1(XdElkaAxis::settings)

}
