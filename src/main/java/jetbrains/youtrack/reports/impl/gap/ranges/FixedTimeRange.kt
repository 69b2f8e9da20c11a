/*
 * Wraps a fixed time range whose bounds, from and to, are nullable longs stored on the entity.
 */
package jetbrains.youtrack.reports.impl.gap.ranges

import jetbrains.charisma.main.long_nullable
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.youtrack.reports.impl.XdFixedTimeRange

import kotlinx.dnq.toXd

open class FixedTimeRange : AbstractTimeRange() {
    override val xdEntity: XdFixedTimeRange
        get() = entity.toXd()

    var from : Long? by long_nullable()
    var to : Long? by long_nullable()

    /**
     * Runs the base update first, then copies from and to from the incoming entity.
     */
    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        apply(that, FixedTimeRange::from)
        apply(that, FixedTimeRange::to)
    }
}
