/*
 * Turns rate report data into a rate XML element. It holds a list of RateReportGroupBean built
 * from parallel lists, plus the from/to range.
 */
package jetbrains.youtrack.reports.oldRest

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.reports.impl.history.rate.RateReportDataJson
import jetbrains.youtrack.reports.impl.history.rate.XdRateReport

@XmlRootElement(name = "rate")
@XmlType(name = "RateReportDataBean")
class RateReportDataBean(report: XdRateReport, data: RateReportDataJson) : ReportDataBean(report) {

    /**
     * Pairs values by index: the i-th timestamp goes with the i-th positive and negative values.
     * Both series must be at least as long as the timestamps, or indexing throws.
     */
    @XmlElement(name = "groups")
    val groups = data.timestamps.mapIndexed { index, timestamp ->
        RateReportGroupBean(timestamp.toLong(), data.positiveSeries[index].toInt(), data.negativeSeries[index].toInt())
    }
    @XmlElement(name = "range")
    val range = FixedTimeRangeBean(data.from, data.to)
}
