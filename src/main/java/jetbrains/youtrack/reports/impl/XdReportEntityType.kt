/*
 * Base entity type for report kinds, keeping them in the legacy store and offering a name
 * shortener and, by reflection, the report data class.
 */
package jetbrains.youtrack.reports.impl

import java.lang.reflect.ParameterizedType

import jetbrains.youtrack.core.legacy.LegacyStoreContainer

import kotlinx.dnq.XdNaturalEntityType

import mu.KLoggable
import mu.KLogger

open class XdReportEntityType<ReportData, Report : XdReport<out ReportData>>(name: String) : XdNaturalEntityType<Report>(name, LegacyStoreContainer), KLoggable {
    override val logger: KLogger = logger()

    /**
     * Cuts at the last "Report" and lowers the first letter, so "TimeReport" becomes "time"; names
     * without "Report", including an empty one, come back unchanged.
     */
    fun toShortType(type: String): String {
        return if (type.lastIndexOf("Report") > -1) {
            (type[0].toLowerCase() + type.substring(1, type.lastIndexOf("Report")))
        } else type
    }

    // First type argument of the concrete subclass's generic superclass
    @Suppress("UNCHECKED_CAST")
    val dataType: Class<ReportData>
        get() = (this.javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<ReportData>

}
