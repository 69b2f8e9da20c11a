/*
 * Names the report's aggregation and dependency links in the direction the report sets. Each name
 * falls back from the localized name to the raw one, then to "=>" or "->" when the link or both
 * names are missing.
 */
package jetbrains.youtrack.reports.impl.gantt

class ReportLinkNameResolver(val report: XdGanttReport) : LinkNameResolver {

    override fun aggregationLinkName(): String {
        val aggregationLink = report.aggregationLink
        return if (report.aggregationLinkOutward) {
            aggregationLink?.localizedSourceToTarget ?: aggregationLink?.sourceToTarget
        } else {
            aggregationLink?.localizedTargetToSource ?: aggregationLink?.targetToSource
        } ?: "=>"
    }

    override fun dependencyLinkName(): String {
        val dependencyLink = report.dependencyLink
        return if (report.dependencyLinkOutward) {
            dependencyLink?.localizedSourceToTarget ?: dependencyLink?.sourceToTarget
        } else {
            dependencyLink?.localizedTargetToSource ?: dependencyLink?.targetToSource
        } ?: "->"
    }
}
