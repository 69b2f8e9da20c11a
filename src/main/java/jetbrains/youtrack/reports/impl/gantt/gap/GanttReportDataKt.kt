/*
 * Adds nullable long and integer delegate factories to any DelegateProvider, so a property can
 * hold no value instead of a number.
 */
@file:JvmName("GanttReportDataKt")

package jetbrains.youtrack.reports.impl.gantt.gap

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.DelegateProvider

/**
 * Type is the entity the provider accepts, and the second argument fixes the stored value type.
 */
fun <Type : Entity, Self: DelegateProvider<in Type>> Self.long_nullable() = doCreateNullableDelegate<Type, Long>()
fun <Type : Entity, Self: DelegateProvider<in Type>> Self.integer_nullable() = doCreateNullableDelegate<Type, Int>()
