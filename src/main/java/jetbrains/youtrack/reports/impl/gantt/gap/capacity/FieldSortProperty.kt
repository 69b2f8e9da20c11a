/*
 * Sort property that orders by a filter field, either ascending or descending. Updates copy the
 * direction and, when one is supplied, the field.
 */
package jetbrains.youtrack.reports.impl.gantt.gap.capacity

import jetbrains.charisma.keyword.FilterField
import jetbrains.charisma.keyword.FilterFieldLink
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.delegate
import jetbrains.youtrack.reports.impl.gantt.XdFieldSort

import kotlinx.dnq.toXd

open class FieldSortProperty : SortProperty() {

    override val xdEntity: XdFieldSort get() = entity.toXd()

    var desc: Boolean by boolean()
    var field: FilterField by delegate { FilterFieldLink("predefinedFieldPresentation", "customFieldPrototype", "board") }

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        apply(that, FieldSortProperty::desc)
        if (that is FieldSortProperty) {
            // The field is replaced only when the incoming entity provides it. The stored value is
            // the result of find() on the incoming field, not the incoming field object itself.
            if (that.provides(FieldSortProperty::field)) {
                field = that.field.find()
            }
        }
    }
}
