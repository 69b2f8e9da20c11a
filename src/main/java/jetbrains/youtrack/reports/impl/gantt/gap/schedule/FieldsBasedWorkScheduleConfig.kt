/*
 * Holds two nullable directed links to custom fields, one for a start date and one for a due date,
 * and reads its stored record through the Xd entity view.
 */
package jetbrains.youtrack.reports.impl.gantt.gap.schedule

import jetbrains.charisma.persistence.customfields.CustomField
import jetbrains.gap.resource.Entity
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.util.applyLink
import jetbrains.youtrack.reports.impl.gantt.XdFieldsBasedWorkScheduleConfig
import kotlinx.dnq.toXd

open class FieldsBasedWorkScheduleConfig : WorkScheduleConfig() {

    override val xdEntity: XdFieldsBasedWorkScheduleConfig
        get() = entity.toXd()

    var startDateField: CustomField? by directed(CustomField::class)

    var dueDateField: CustomField? by directed(CustomField::class)

    /**
     * Applies the start field link and then the due field link from the incoming entity; no other
     * property of this config is updated here.
     */
    override fun updateFrom(that: Entity) {
        applyLink(that, FieldsBasedWorkScheduleConfig::startDateField)
        applyLink(that, FieldsBasedWorkScheduleConfig::dueDateField)
    }
}
