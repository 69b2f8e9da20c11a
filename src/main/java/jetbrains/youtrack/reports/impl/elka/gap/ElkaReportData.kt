/*
 * Wraps the JSON result of a custom distribution report for serialization, exposing its series
 * names and its groups converted to DistributionReportDataGroup.
 */
package jetbrains.youtrack.reports.impl.elka.gap

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.reports.impl.elka.ElkaReportDataJson
import jetbrains.youtrack.reports.impl.gap.ReportData

open class ElkaReportData(
        @field:JsonIgnore private val _data: ElkaReportDataJson? = null
) : ReportData() {
    override val id: String
        get() = "customDistributionReport"

    open val series: List<String> by readOnlyDelegate { data.serieses.toList() }

    open val groups: List<DistributionReportDataGroup> by readOnlyDelegate { data.groups.map { DistributionReportDataGroup(it) } }

    /**
     * Reading series or groups on an instance built without JSON throws NullPointerException; the
     * raw data is kept out of the JSON output.
     */
    @get:JsonIgnore
    private val data: ElkaReportDataJson
        get() = _data ?: throw NullPointerException("Not initialized with json data")
}
