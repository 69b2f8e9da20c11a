/*
 * Represents a report axis backed by an XdElkaAxis entity, with a nullable link to the
 * ElkaQuerySettings that reference this axis through their axis property. When updating from
 * another axis, it copies the field only if one was supplied, replacing it with the stored filter
 * field looked up by id.
 */
package jetbrains.youtrack.reports.impl.elka.gap

import jetbrains.charisma.keyword.FilterField
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.youtrack.gaprest.db.helpers.parent_wrapper
import jetbrains.youtrack.gaprest.exception.require
import jetbrains.youtrack.reports.impl.elka.XdElkaAxis
import jetbrains.youtrack.reports.impl.gap.ReportAxis
import kotlinx.dnq.toXd

open class ElkaAxis : ReportAxis() {

    override val xdEntity: XdElkaAxis get() {
        // The cast throws ClassCastException if the backing entity is not an XdElkaAxis.
        return (entity as Entity).toXd() as XdElkaAxis
    }

    var settings: ElkaQuerySettings? by nullableDelegate(
        this@ElkaAxis,
        wrapper = {
            parent_wrapper(
                ElkaQuerySettings::class.java,
                ElkaQuerySettings::axis
            )
        }
    )

    override fun updateFrom(that: jetbrains.gap.resource.Entity) {
        super.updateFrom(that)
        // Axes of another type, or ones that did not supply a field, leave the current field
        // unchanged.
        if (that is ElkaAxis && that.provides(ReportAxis::field)) {
            that.field.let {
                // The incoming field must carry an id; the stored instance returned by find is
                // assigned instead of the incoming object.
                require(it, FilterField::id)
                field = it.find()
            }
        }
    }
}
