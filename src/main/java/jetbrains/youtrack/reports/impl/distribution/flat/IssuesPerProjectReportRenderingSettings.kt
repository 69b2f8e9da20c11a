/*
 * Registers the issues-per-project report as a Spring service with its type id and display name
 * key.
 */
package jetbrains.youtrack.reports.impl.distribution.flat

import org.springframework.stereotype.Service

@Service
class IssuesPerProjectReportRenderingSettings : AbstractFlatDistributionReportRenderingSettings("issuesPerProject", "IssuesPerProject.Display_Name")
