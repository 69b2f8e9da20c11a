/*
 * Measures intervals based on the issue's "resolved" property rather than on a custom field.
 * Events for that property come from the rollback service, and only their new value decides the
 * class. An event is "in" exactly when it leaves the property unset and "out" otherwise, so every
 * event is one or the other.
 */
package jetbrains.youtrack.reports.impl.history.interval

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.event.rollback.getEventRollbackService
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.reports.impl.XdReportEntityType

class XdResolutionTimeReport(entity: Entity) : XdAbstractIntervalReport(entity) {
    companion object : XdReportEntityType<IntervalReportDataJson, XdResolutionTimeReport>("ResolutionTimeReport")

    override fun getEvents(issue: XdIssue): Iterable<Event> {
        return getEventRollbackService().reconstructInMemoryReversedEvents(issue.entity, "resolved")
    }

    /**
     * No value set is used; both checks below ignore this argument.
     */
    override val allowedState: Set<String>? get() = null

    override fun isInEvent(event: Event, allowedState: Set<String>?): Boolean = event.newPropertyValue == null

    override fun isOutEvent(event: Event, allowedState: Set<String>?): Boolean = event.newPropertyValue != null
}
