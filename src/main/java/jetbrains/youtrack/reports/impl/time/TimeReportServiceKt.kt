/*
 * Fetches the time report service bean by name on every access.
 */
package jetbrains.youtrack.reports.impl.time

import jetbrains.springframework.configuration.runtime.ServiceLocator

internal val timeReportService: TimeReportService
    get() = ServiceLocator.getBean("timeReportService") as TimeReportService
