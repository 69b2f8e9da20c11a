/*
 * Registers the issues-per-assignee report as a Spring service with its type id and display name
 * key.
 */
package jetbrains.youtrack.reports.impl.distribution.flat

import org.springframework.stereotype.Service

@Service
class IssuesPerAssigneeReportRenderingSettings : AbstractFlatDistributionReportRenderingSettings("issuesPerAssignee", "IssuesPerAssignee.Display_Name")
