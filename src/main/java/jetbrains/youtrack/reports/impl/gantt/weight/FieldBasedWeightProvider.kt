/*
 * Weights each task by its issue's value of one field, ranked by the field's comparator, which is
 * reversed when desc is set. A child is capped at its parent's value, so the parent must already
 * hold a FieldValueBasedTaskWeight when its children are weighed.
 */
package jetbrains.youtrack.reports.impl.gantt.weight

import jetbrains.charisma.customfields.parser.EmptyCustomFieldValue
import jetbrains.charisma.smartui.parser.date.DateFieldService
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.parser.DateGrouping
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.reports.impl.gantt.FieldValueBasedTaskWeight
import jetbrains.youtrack.reports.impl.gantt.MemoryTask
import jetbrains.youtrack.reports.impl.gantt.TaskWeight
import java.util.Collections
import java.util.Comparator

class FieldBasedWeightProvider(
        val baseField: IField,
        val currentUser: Entity,
        desc: Boolean
) : TaskWeightProvider<XdIssue, XdUser>() {

    /**
     * One future-date grouping serves every task this provider weighs.
     */
    private val dateGrouping: DateGrouping =
            (ServiceLocator.getBean("dateFieldService") as DateFieldService).createFutureDateGrouping()
    private val comparator: Comparator<IFieldValue<*>> =
            if (desc) Collections.reverseOrder(baseField.fieldValuesComparator as Comparator<IFieldValue<*>>) else baseField.fieldValuesComparator as Comparator<IFieldValue<*>>

    override fun getTaskWeight(task: MemoryTask<XdIssue, XdUser>): TaskWeight {
        // Takes the greatest value under the comparator, which with desc set is the lowest in
        // natural order; an empty field value counts as none.
        val weight: IFieldValue<*>? = baseField.getValues(task.payload.entity, currentUser, dateGrouping)?.maxWithOrNull(comparator)
        val me = (if (weight is EmptyCustomFieldValue) null else weight)

        val parent = task.parent

        return if (parent != null) {
            val parentMaxTaskWeight: IFieldValue<*>? = (parent.weight as FieldValueBasedTaskWeight).fieldValue
            if (parentMaxTaskWeight == null) {
                FieldValueBasedTaskWeight(me, comparator, task)
            } else {
                // Keeps its own value only when present and not above the parent's; a child with
                // no value, or a higher one, inherits the parent's value.
                if (me != null && comparator.compare(me, parentMaxTaskWeight) <= 0) FieldValueBasedTaskWeight(me, comparator, task) else FieldValueBasedTaskWeight(parentMaxTaskWeight, comparator, task)
            }
        } else FieldValueBasedTaskWeight(me, comparator, task)
    }
}
