package jetbrains.youtrack.reports.impl.distribution.flat.gap

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.youtrack.reports.impl.distribution.ColumnsDataJson
import jetbrains.youtrack.reports.impl.gap.Column
import jetbrains.youtrack.reports.impl.gap.Report
import jetbrains.youtrack.reports.impl.gap.ReportData

/**
 * The columns of a flat or transition report. Both arguments default to null so an empty instance can be built.
 */
open class FlatDistributionReportData(
    @field:JsonIgnore private val _data: ColumnsDataJson? = null,
    @field:JsonIgnore private val _report: Report<*>? = null) : ReportData() {
    override val id get() = "flatDistributionReportData"
    val columns get() = data.columns.map { Column(it, report) }
    val total get() = columns.sumOf { it.size }
    @get:JsonIgnore
    private val data get() = _data ?: throw NullPointerException("Not initialized with json data")
    @get:JsonIgnore
    private val report get() = _report ?: throw NullPointerException("Not initialized with report")
}
