/*
 * Wraps a moving time range whose only field of its own is a non-null long size.
 */
package jetbrains.youtrack.reports.impl.gap.ranges

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.long
import jetbrains.youtrack.reports.impl.XdMovingTimeRange

import kotlinx.dnq.toXd

open class MovingTimeRange : AbstractTimeRange() {
    override val xdEntity: XdMovingTimeRange
        get() = entity.toXd()

    var size : Long by long()

    /**
     * Base fields are updated before size is copied from the incoming entity.
     */
    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        apply(that, MovingTimeRange::size)
    }
}
