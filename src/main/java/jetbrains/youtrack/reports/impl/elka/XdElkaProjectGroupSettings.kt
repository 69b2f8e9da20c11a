/*
 * Persists one report's group settings for a single project, adding a presentation string to the
 * query list inherited from XdElkaGroupSettings.
 */
package jetbrains.youtrack.reports.impl.elka

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.persistent.XdProject
import kotlin.reflect.KProperty1
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdStringProp

class XdElkaProjectGroupSettings(entity: Entity) : XdElkaGroupSettings(entity) {
    companion object : XdNaturalEntityType<XdElkaProjectGroupSettings>("CustomDistributionProjectGroupSettings", LegacyStoreContainer) {
        /**
         * The composite index over project and report keeps each report to at most one settings
         * entity per project.
         */
        override val compositeIndices: List<List<KProperty1<XdElkaProjectGroupSettings, *>>>
            get() = listOf(
                    listOf(XdElkaProjectGroupSettings::project, XdElkaProjectGroupSettings::report)
            )
    }

    /**
     * Removing the project deletes these settings as well.
     */
    var project by xdLink1(XdProject, onTargetDelete = OnDeletePolicy.CASCADE)
    var presentation by xdStringProp()

    /**
     * This link is paired with XdElkaReport::projectGroups, so deleting the report deletes its
     * per-project settings.
     */
    var report: XdElkaReport by xdLink1(XdElkaReport::projectGroups, onTargetDelete = OnDeletePolicy.CASCADE)
}
