/*
 * Spring service handing this report's name strings to RateReportRenderingSettings.
 */
package jetbrains.youtrack.reports.impl.history.rate

import org.springframework.stereotype.Service

@Service
class FixRateReportRenderingSettings :
        RateReportRenderingSettings("FixRateReport", "FixRate.Display_Name")
