/*
 * Persisted capacity config that limits work in progress to maxWorkInProgress, with an optional
 * child sort property. Before each flush it rejects a limit of zero or below with a localized
 * user-facing message. It passes the entity as context only when the entity is not removed.
 */
package jetbrains.youtrack.reports.impl.gantt

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.persistent.userFriendlyFail
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdChild0_1
import kotlinx.dnq.xdIntProp

class XdMaxWorkInProgressCapacityConfig(entity: Entity) : XdCapacityConfig(entity) {
    companion object : XdNaturalEntityType<XdMaxWorkInProgressCapacityConfig>("MaxWorkInProgressCapacityConfig", LegacyStoreContainer)

    var maxWorkInProgress: Int by xdIntProp()

    /**
     * Child link that pairs with XdSortProperty.capacityConfig, so the sort property is owned by
     * this config.
     */
    var sortProperty: XdSortProperty? by xdChild0_1(XdSortProperty::capacityConfig)

    override fun beforeFlush() {
        super.beforeFlush()
        /**
         * An unset int property reads as 0, so a new config fails this check until a positive
         * limit is set.
         */
        if (maxWorkInProgress <= 0) {
            // A removed entity is reported without a reference to itself
            if (isRemoved) {
                userFriendlyFail(localizer.localizedMsg("MaxWorkInProgressCapacityConfig.Max_work_in_progress_can_t_be_less_then_zero"))
            }
            userFriendlyFail(localizer.localizedMsg("MaxWorkInProgressCapacityConfig.Max_work_in_progress_can_t_be_less_then_zero"), this)
        }
    }
}
