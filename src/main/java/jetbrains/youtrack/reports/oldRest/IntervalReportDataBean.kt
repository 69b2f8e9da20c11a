/*
 * Turns interval report JSON, stored as parallel arrays, into one IntervalReportGroupBean per
 * timestamp for the intervalReport XML output.
 */
package jetbrains.youtrack.reports.oldRest

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.reports.impl.history.interval.IntervalReportDataJson
import jetbrains.youtrack.reports.impl.history.interval.XdAbstractIntervalReport

@XmlRootElement(name = "intervalReport")
@XmlType(name = "IntervalReportDataBean")
class IntervalReportDataBean(report: XdAbstractIntervalReport, json: IntervalReportDataJson) : ReportDataBean(report) {

    @XmlElement(name = "groups")
    val groups:List<IntervalReportGroupBean>

    init {
        // The same index i is read from every array, so maxs, avgs, mins, mmxs, mvgs, positive and
        // negative each need at least timestamps.size entries, or the indexing throws.
        groups = json.timestamps.mapIndexed { i, _ ->
            IntervalReportGroupBean(json.timestamps[i].toLong(), json.maxs[i].toLong(), json.avgs[i].toLong(),
                    json.mins[i].toLong(), json.mmxs[i].toLong(), json.mvgs[i].toLong(),
                    json.positive[i].toInt(), json.negative[i].toInt())
        }
    }
}
