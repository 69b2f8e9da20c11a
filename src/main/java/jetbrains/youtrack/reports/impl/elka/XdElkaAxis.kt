/*
 * Defines a persistent axis entity stored under the type name CustomDistributionAxis.
 */
package jetbrains.youtrack.reports.impl.elka

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.reports.impl.XdReportAxis
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.xdParent

class XdElkaAxis(entity: Entity) : XdReportAxis(entity) {
    /**
     * Parent end of XdElkaQuerySettings.field, tying each axis to one query settings entity.
     */
    var settings by xdParent(XdElkaQuerySettings::field)
    companion object: XdNaturalEntityType<XdElkaAxis>("CustomDistributionAxis", LegacyStoreContainer)
}
