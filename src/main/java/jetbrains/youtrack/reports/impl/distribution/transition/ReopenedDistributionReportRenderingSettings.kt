/*
 * Registers the same transition export settings under type reopenedDistribution with its own
 * display-name key.
 */
package jetbrains.youtrack.reports.impl.distribution.transition

import org.springframework.stereotype.Service

@Service
class ReopenedDistributionReportRenderingSettings :
        AbstractTransitionReportRenderingSettings("reopenedDistribution", "ReopenedDisrtibutionRateReport.Display_Name")
