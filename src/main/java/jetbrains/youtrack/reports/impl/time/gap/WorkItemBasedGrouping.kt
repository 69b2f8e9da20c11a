/*
 * Stores a grouping whose key is a GroupByTypes entity held in the underlying entity's
 * "anotherGroupBy" link. The field property reads and writes that link through a custom
 * LinkDelegate. updateFrom copies the link from an incoming entity only when that entity supplies
 * the field.
 */
package jetbrains.youtrack.reports.impl.time.gap

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.LinkDelegate
import jetbrains.gap.resource.metadata.LinkMetaData
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.youtrack.gaprest.db.helpers.kt
import jetbrains.youtrack.gaprest.db.util.applyLink

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics

import kotlin.reflect.KProperty

open class WorkItemBasedGrouping : TimeReportGrouping() {
    /**
     * Reading the id while no GroupByTypes is linked throws NullPointerException.
     */
    override val id: String get() = this.field!!.id

    // Stored in the "anotherGroupBy" link of the underlying entity
    var field: GroupByTypes? by nullableDelegate {
        // Reads go through AssociationSemantics.getToOne and writes through
        // DirectedAssociationSemantics.setToOne. Assigning null passes a null entity to the
        // setter.
        object : LinkDelegate<WorkItemBasedGrouping, GroupByTypes>(LinkMetaData("anotherGroupBy")) {
            override fun getValue(thisRef: WorkItemBasedGrouping, property: KProperty<*>): GroupByTypes? {
                return AssociationSemantics.getToOne(thisRef.entity, name(property)).kt<GroupByTypes>()
            }

            override fun setValue(thisRef: WorkItemBasedGrouping, property: KProperty<*>, value: GroupByTypes?) {
                DirectedAssociationSemantics.setToOne(thisRef.entity, name(property), value?.entity)
            }
        }
    }

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        // Checking provides first means a partial update that omits the field leaves the stored
        // link untouched.
        if (that.provides(WorkItemBasedGrouping::field)) {
            applyLink(that, WorkItemBasedGrouping::field)
        }
    }
}
