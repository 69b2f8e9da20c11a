/*
 * Measures intervals during which one custom field holds one of a chosen set of values. getEvents
 * asks the rollback service to rebuild, in memory, the issue's events that touch only that field.
 * Each event is then classed as entering or leaving the chosen set by comparing its added and
 * removed field values against allowedState. Changing the field or the value set marks the report
 * for recalculation.
 */
package jetbrains.youtrack.reports.impl.history.interval

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventSelector
import jetbrains.youtrack.event.persistent.XdAbstractEvent
import jetbrains.youtrack.event.rollback.getEventRollbackService
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.reports.impl.XdReportEntityType
import kotlinx.dnq.toXd
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1

class XdAverageAgeReport(entity: Entity) : XdAbstractIntervalReport(entity) {
    companion object : XdReportEntityType<IntervalReportDataJson, XdAverageAgeReport>("AverageAgeReport")

    /**
     * Deleting the referenced prototype also deletes this report.
     */
    var customFieldPrototype by xdLink1(XdCustomFieldPrototype, onTargetDelete = OnDeletePolicy.CASCADE)
    /**
     * Stored under the link name "states"; deleting the report only clears these links and leaves
     * the fields themselves.
     */
    val values by xdLink0_N(XdField, "states", onDelete = OnDeletePolicy.CLEAR)

    override val usedCustomFields: Iterable<XdCustomFieldPrototype> get() = listOf(customFieldPrototype)

    override fun getEvents(issue: XdIssue): Iterable<Event> {
        /**
         * Keeps only events whose memberName equals the prototype id, so edits to other fields
         * never affect the intervals.
         */
        val selector = EventSelector(issue.entity, filter = XdAbstractEvent::memberName eq customFieldPrototype.id)
        return getEventRollbackService().reconstructInMemoryReversedEvents(selector)
    }

    /**
     * Rebuilt from the linked values on every read; with no linked values it is empty, so no event
     * counts as in or out.
     */
    override val allowedState: Set<String> get() = values.asSequence().map { it.name }.toSet()

    /**
     * With states {Open}, Fixed to Open is in, Open to Fixed is out, and Open to Open is neither.
     */
    override fun isInEvent(event: Event, allowedState: Set<String>?): Boolean =
            event.addedLinks.isIn(allowedState) && !event.removedLinks.isIn(allowedState)

    override fun isOutEvent(event: Event, allowedState: Set<String>?): Boolean =
            !event.addedLinks.isIn(allowedState) && event.removedLinks.isIn(allowedState)

    // true when the first linked field value is one of the allowed states
    private fun Iterable<Entity>.isIn(allowedState: Set<String>?): Boolean {
        // Looks only at the first link; an empty iterable yields null and so false.
        val fieldName: String? = firstOrNull()?.toXd<XdField>()?.name
        return fieldName != null && fieldName in allowedState!!
    }

    override fun requiresRecalculation(): Boolean =
            super.requiresRecalculation()
                    || hasChanges(XdAverageAgeReport::customFieldPrototype)
                    || hasChanges(XdAverageAgeReport::values)
}
