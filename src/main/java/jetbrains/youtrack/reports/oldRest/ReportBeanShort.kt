/*
 * A reduced report description under a timeReport element. It carries identity, type, ownership
 * and the pin flag, computed just as in ReportBean, without state, timing or progress.
 */
package jetbrains.youtrack.reports.oldRest

import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.reports.impl.XdReport
import kotlinx.dnq.toXd

@XmlRootElement(name = "timeReport")
@XmlType(name = "ReportBeanShort")
class ReportBeanShort(report: XdReport<*>) {
    @XmlAttribute(name = "id")
    val id = report.xdId

    @XmlAttribute(name = "name")
    val name: String? = report.name

    @XmlAttribute(name = "type")
    val type = report.type

    @XmlAttribute(name = "own")
    val own: Boolean = report.owner == loggedInUser.toXd()

    @XmlAttribute(name = "owner")
    val owner = report.owner.visibleName

    /**
     * Uses the same XdUser cast as ReportBean, so the logged-in user must convert to an XdUser.
     */
    @XmlAttribute(name = "pinned")
    val pinned = report.isPinned(loggedInUser.toXd() as XdUser)
}
