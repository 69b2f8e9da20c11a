// Stand-in for the host's period field type: a duration held in minutes.
package jetbrains.youtrack.timetracking.periodField

import jetbrains.charisma.customfields.persistence.CustomFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.youtrack.persistent.XdIssue

object PeriodFieldType : CustomFieldType("period", "Period", Int::class.javaPrimitiveType, false, false) {
    fun getValueInMinutes(issue: Entity, prototype: Entity): Int? = getValue(issue, prototype) as Int?
    fun getValueInMinutes(issue: XdIssue, prototype: XdCustomFieldPrototype): Int? = getValueInMinutes(issue.entity, prototype.entity)
}

val periodFieldType get() = PeriodFieldType
