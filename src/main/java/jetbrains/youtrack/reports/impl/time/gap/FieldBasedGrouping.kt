/*
 * Time report grouping by a filter field, stored as the groupBy link and groupByPresentation
 * property of the wrapped entity; its id is the field's id.
 */
package jetbrains.youtrack.reports.impl.time.gap

import jetbrains.charisma.keyword.FilterField
import jetbrains.charisma.keyword.FilterFieldLink
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.delegate

class FieldBasedGrouping : TimeReportGrouping() {
    override val id: String get() = this.field.id

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        that as FieldBasedGrouping
        // Leaves the field unchanged when the source resource omits it.
        if (that.provides(FieldBasedGrouping::field)) {
            field = that.field.find()
        }
    }

    var field: FilterField by delegate { FilterFieldLink("groupByPresentation", "groupBy") }
}
