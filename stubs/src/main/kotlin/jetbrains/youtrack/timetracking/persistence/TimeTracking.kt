// Stand-in for the host's time tracking (jetbrains.youtrack.timetracking.persistence): work item types, the work
// items logged on issues, and each project's time tracking settings, from the host data file.
package jetbrains.youtrack.timetracking.persistence

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.dates.DateMath
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.timezone
import jetbrains.youtrack.timetracking.workTimeSettings
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.toXd
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import org.joda.time.Period

class XdWorkItemType(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdWorkItemType>("WorkItemType", LegacyStoreContainer) {
        /** The name shown for work without a type. */
        const val emptyValue = "No type"
    }

    var name by xdRequiredStringProp()
}

abstract class XdWorkItem(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdWorkItem>("WorkItem", LegacyStoreContainer)

    var author by xdLink1(XdUser)
    /** The work date at UTC midnight. */
    var date by xdLongProp()
    /** Minutes of work time. */
    var duration by xdIntProp()
    var description by xdStringProp()
    var type by xdLink0_1(XdWorkItemType)
}

class XdIssueWorkItem(entity: Entity) : XdWorkItem(entity) {
    companion object : XdNaturalEntityType<XdIssueWorkItem>("IssueWorkItem", LegacyStoreContainer)

    var issue by xdLink1(XdIssue, onTargetDelete = OnDeletePolicy.CASCADE)

    /** Readable by the signed-in user when the issue is. */
    fun isAccessible(operation: Operation) = issue.isAccessible(operation, loggedInUser.toXd())
}

val XdIssue._workItems: XdQuery<XdWorkItem> get() = XdIssueWorkItem.filter { it.issue eq this@_workItems }

class XdTimeTrackingSettings(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdTimeTrackingSettings>("ProjectTimeTrackingSettings", LegacyStoreContainer)

    var project by xdLink1(XdProject, onTargetDelete = OnDeletePolicy.CASCADE)
    /** The period field holding an issue's estimation. */
    var estimate by xdLink0_1(XdProjectCustomField)
}

class TimeTrackingSettings(val estimate: XdProjectCustomField?)

val XdProject.timeTrackingSettings: TimeTrackingSettings
    get() = TimeTrackingSettings(XdTimeTrackingSettings.filter { it.project eq this@timeTrackingSettings }.firstOrNull()?.estimate)

/** The date this instant has for the signed-in user, at UTC midnight. */
fun Long.toMidnightInUTC(): Long = DateMath.getSameDateStartInUTC(this, timezone(loggedInUser.toXd<XdUser>()))

object IssueWorkItemImpl {
    /** Minutes of work time as weeks, days, hours and minutes of work time. */
    fun intToTimePeriod(minutes: Int): Period = workTimeSettings.run {
        val day = hoursInDay * 60
        Period(0, 0, minutes / (day * daysInWeek), minutes % (day * daysInWeek) / day, minutes % day / 60, minutes % 60, 0, 0)
    }
}
