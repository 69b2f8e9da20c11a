// Stand-in for the host's report plugin API (jetbrains.charisma.plugins): the report types a module offers.
package jetbrains.charisma.plugins

/** One report type of the create menu and its export. */
interface YoutrackReportRenderingSettings

interface ReportSettings {
    val allSettingsList: List<YoutrackReportRenderingSettings>?
}
