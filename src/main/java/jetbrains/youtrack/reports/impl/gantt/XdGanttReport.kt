package jetbrains.youtrack.reports.impl.gantt

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.simple.common.integerFieldType
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.timetracking.periodField.periodFieldType
import jetbrains.youtrack.timetracking.workTimeSettings

/**
 * Returns 0 when no field is given or the issue has no value. A missing time unit counts as days.
 */
fun getValueInDays(issue: XdIssue, prototype: XdCustomFieldPrototype?, timeUnit: XdTimeUnit?): Float {
    if (prototype == null) return 0f
    val type = prototype.type
    val unitAsDays = timeUnit?.asDays() ?: XdTimeUnit.DAY.asDays()
    return when {
        // Period values ignore the time unit. For example, 960 minutes with an 8-hour working day
        // gives 2.0 days.
        type === periodFieldType -> periodFieldType.getValueInMinutes(issue, prototype)?.let {
            it / (workTimeSettings.hoursInDay * 60).toFloat()
        } ?: 0f
        type === integerFieldType -> {
            val value = prototype.getValue(issue) as Int? ?: 0
            value * unitAsDays
        }
        else -> {
            val value = prototype.getValue(issue) as Float? ?: 0f
            value * unitAsDays
        }
    }
}
