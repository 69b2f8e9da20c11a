/*
 * Top-level accessors that fetch the report services from ServiceLocator by bean name and cast
 * them to their types.
 */
package jetbrains.youtrack.reports

import jetbrains.springframework.configuration.runtime.ServiceLocator

/**
 * Each read of one of these properties does a fresh lookup, because they have getters rather than
 * stored values; a bean of the wrong type fails the cast with ClassCastException.
 */
val reportTypeMapping: ReportTypeMapping
    get() = ServiceLocator.getBean("reportTypeMapping") as ReportTypeMapping

val reportsService: ReportsService
    get() = ServiceLocator.getBean("reportsService") as ReportsService

val reportsCalculationService: ReportsCalculationService
    get() = ServiceLocator.getBean("reportsCalculationService") as ReportsCalculationService

val reportsCalculationExecutor: ReportsCalculationExecutor
    get() = ServiceLocator.getBean("reportsCalculationExecutor") as ReportsCalculationExecutor

val reportsDataMapper: ReportsDataMapper
    get() = ServiceLocator.getBean("reportsDataMapper") as ReportsDataMapper
