/*
 * Spring service supplying interval rendering settings under the resolution time report's keys.
 */
package jetbrains.youtrack.reports.impl.history.interval

import org.springframework.stereotype.Service

@Service
class ResolutionTimeReportRenderingSettings : IntervalReportRenderingSettings("ResolutionTimeReport", "ResolutionTime.Display_Name")
