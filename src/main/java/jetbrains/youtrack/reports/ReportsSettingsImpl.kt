/*
 * Gathers every injected rendering-settings bean, sorts them by type once after injection, and
 * looks them up by type name ignoring case. The "gantt" type always resolves to no settings.
 */
package jetbrains.youtrack.reports

import javax.annotation.PostConstruct

import jetbrains.charisma.plugins.ReportSettings
import jetbrains.charisma.plugins.YoutrackReportRenderingSettings
import jetbrains.youtrack.reports.export.AbstractYoutrackReportRenderingSettings
import jetbrains.youtrack.reports.impl.XdReport

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service("youtrackReportSettingsList")
class ReportsSettingsImpl : ReportSettings {
    @Autowired
    private lateinit var renderingSettingsList: MutableList<AbstractYoutrackReportRenderingSettings>

    @PostConstruct
    fun sort() {
        renderingSettingsList.sortBy { it.type }
    }

    /**
     * Matching ignores case; if several entries share a type, the first one in the sorted list
     * wins.
     */
    fun getByType(type: String): AbstractYoutrackReportRenderingSettings? =
            if (type.equals("gantt", true)) {
                null
            } else {
                renderingSettingsList.firstOrNull { it.type.equals(type, true) }
            }

    fun getByReport(report: XdReport<*>): AbstractYoutrackReportRenderingSettings? =
            getByType(report.type)

    override val allSettingsList: List<YoutrackReportRenderingSettings>?
        get() = renderingSettingsList
}
