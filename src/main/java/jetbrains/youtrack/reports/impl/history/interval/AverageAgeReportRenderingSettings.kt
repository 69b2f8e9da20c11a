/*
 * Registers the average-age report type with its display-name localization key.
 */
package jetbrains.youtrack.reports.impl.history.interval

import org.springframework.stereotype.Service

@Service
class AverageAgeReportRenderingSettings : IntervalReportRenderingSettings(
        "AverageAgeReport",
        "AverageAge.Display_Name")
