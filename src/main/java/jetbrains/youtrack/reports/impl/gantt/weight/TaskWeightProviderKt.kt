/*
 * Picks the weight provider for a capacity config: only max work-in-progress configs get one, and
 * their sort property chooses between field, custom order and no sorting.
 */
@file:JvmName("TaskWeightProviderKt")

package jetbrains.youtrack.reports.impl.gantt.weight

import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.reports.impl.gantt.XdCapacityConfig
import jetbrains.youtrack.reports.impl.gantt.XdCustomOrderSort
import jetbrains.youtrack.reports.impl.gantt.XdFieldSort
import jetbrains.youtrack.reports.impl.gantt.XdMaxWorkInProgressCapacityConfig

fun getTaskWeightProvider(capacityConfig: XdCapacityConfig): TaskWeightProvider<XdIssue, XdUser>? {
    return if (capacityConfig !is XdMaxWorkInProgressCapacityConfig) null
    else {
        val sortProperty = capacityConfig.sortProperty
        if (sortProperty == null) {
            NoSortWeightProvider
        } else {
            if (sortProperty is XdFieldSort) {
                // A field sort whose field can't be found falls back to no sorting; field values
                // are read as the report owner.
                FieldBasedWeightProvider(sortProperty.findField() ?: return NoSortWeightProvider, capacityConfig.report.owner.entity, sortProperty.desc)
            } else if (sortProperty is XdCustomOrderSort) {
                CustomOrderBasedWeightProvider(capacityConfig.report)
            } else {
                // Any other sort type also gets no sorting.
                NoSortWeightProvider
            }
        }
    }
}
