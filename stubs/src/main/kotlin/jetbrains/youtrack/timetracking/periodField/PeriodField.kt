// Stand-in for the host's period field type: a duration held in minutes.
package jetbrains.youtrack.timetracking.periodField

import jetbrains.charisma.customfields.persistence.CustomFieldType
import jetbrains.exodus.entitystore.Entity

object PeriodFieldType : CustomFieldType("period", "Period", Int::class.javaPrimitiveType, false, false) {
    fun getValueInMinutes(issue: Entity, prototype: Entity): Int? = getValue(issue, prototype) as Int?
}

val periodFieldType get() = PeriodFieldType
