/*
 * Wraps a time range that points to a NamedRange enum value through a directed link.
 */
package jetbrains.youtrack.reports.impl.gap.ranges

import jetbrains.charisma.persistent.NamedRange
import jetbrains.gap.resource.Entity
import jetbrains.youtrack.gaprest.db.helpers.directed_enum
import jetbrains.youtrack.gaprest.db.util.applyLink
import jetbrains.youtrack.reports.impl.XdNamedTimeRange

import kotlinx.dnq.toXd

open class NamedTimeRange : AbstractTimeRange() {
    override val xdEntity: XdNamedTimeRange
        get() = entity.toXd()

    var range: NamedRange? by directed_enum(NamedRange::class)

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        // The link is only changed when the incoming entity carries range; otherwise the current
        // range is left as it is after the base update.
        if (that.provides(NamedTimeRange::range)) {
            applyLink(that, NamedTimeRange::range)
        }
    }
}
