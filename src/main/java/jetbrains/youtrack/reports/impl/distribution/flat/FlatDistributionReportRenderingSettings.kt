/*
 * Registers the generic flat distribution report as a Spring service, keyed by its type id and
 * display name key.
 */
package jetbrains.youtrack.reports.impl.distribution.flat

import org.springframework.stereotype.Service

@Service
class FlatDistributionReportRenderingSettings :
        AbstractFlatDistributionReportRenderingSettings("flatDistribution", "FlatDistributionReport.Display_Name")
