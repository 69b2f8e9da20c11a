/*
 * Builds the XML report element for a saved report. Metadata comes from the report itself, while
 * own, pinned and lastCalculated depend on the logged-in or current user. All values are computed
 * in the constructor, so it must run where loggedInUser, currentUser and reportsCalculationService
 * resolve. XmlSeeAlso registers ReportWithDataBean with JAXB alongside this type.
 */
package jetbrains.youtrack.reports.oldRest

import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlSeeAlso
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.persistent.currentUser
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.smartadmin.rest.UserGroupRef
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations
import jetbrains.xodus.lang.get
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.dates.DateFormats
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.reportsCalculationService
import kotlinx.dnq.toXd

@XmlRootElement(name = "report")
@XmlType(name = "ReportBean")
@XmlSeeAlso(value = [ReportWithDataBean::class])
open class ReportBean(report: XdReport<*>) {
    @XmlAttribute(name = "id")
    val id = report.xdId

    @XmlAttribute(name = "name")
    val name: String? = report.name

    @XmlAttribute(name = "type")
    val type = report.type

    /**
     * True only when the report owner equals the logged-in user converted with toXd.
     */
    @XmlAttribute(name = "own")
    val own: Boolean = report.owner == loggedInUser.toXd()

    @XmlAttribute(name = "owner")
    val owner = report.owner.visibleName

    /**
     * Casts the logged-in user to XdUser, so this needs that conversion to yield an XdUser.
     */
    @XmlAttribute(name = "pinned")
    val pinned = report.isPinned(loggedInUser.toXd() as XdUser)

    @XmlAttribute(name = "ownerLogin")
    val ownerLogin = report.owner.login

    /**
     * Null when the report has no visibleTo group; otherwise the group's entity is wrapped in
     * UserGroupRef.
     */
    @XmlAttribute(name = "visibleTo")
    val visibleTo: UserGroupRef? = report.visibleTo?.let { UserGroupRef(it.entity) }

    @XmlAttribute(name = "invalidationInterval")
    val invalidationInterval = report.invalidationInterval

    /**
     * Reads the enum constant's name straight from the state entity, and the nullable cast allows
     * a missing value.
     */
    @XmlAttribute(name = "state")
    val state = report.state.entity["__ENUM_CONST_NAME__"] as String?

    @XmlAttribute(name = "lastCalculated")
    val lastCalculated: String = DateTimeOperations.print(
            DateTimeOperations.convert(report.lastCalculated, currentUser.generalProfile.timeZone),
            DateFormats.getFormatter("optimal"),
            localizer.locale)

    /**
     * Taken from reportsCalculationService when the bean is built, so it is a snapshot of progress
     * at that moment.
     */
    @XmlAttribute(name = "progress")
    val progress: Int = reportsCalculationService.progressOf(report)
}
