/*
 * Counts issue changes into a state named Fixed as positive events and issue creations as negative
 * events, for a fix rate report. The base RateDataBuilder passes each event in the report range
 * through isInteresting, isPositive and isNegative, and this class answers each of them. The Fixed
 * states and the state field's member name are resolved once, at construction. Construction throws
 * ReportCalculationException when no state field prototype is found.
 */
package jetbrains.youtrack.reports.impl.history.rate

import jetbrains.charisma.customfields.persistence.fields.XdState
import jetbrains.charisma.smartui.parser.date.DatePeriod
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.event.persistent.XdEventType
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.springframework.configuration.runtime.ServiceLocator
import kotlinx.dnq.toXd
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toSet

class FixRateDataBuilder(report: XdReport<*>, period: DatePeriod, now: Long) :
        RateDataBuilder(report, period, now) {
    /**
     * Every state whose name is exactly Fixed. Several states can share that name, so a set is
     * kept and compared by entity.
     */
    private val fixedStates: Set<XdState> = XdState.query(XdState::name eq FIXED_STATE_VALUE_PRESENTATION).toSet()
    private val stateMemberName: String
    /**
     * Fetched from the service locator on every access; it is not cached.
     */
    private val issueCreatedCategory: EventCategory
        get() = ServiceLocator.getBean("issueCreatedCategory") as EventCategory

    override fun getPositiveSeriesId(): String {
        return POSITIVE_SERIES_ID
    }

    override fun getNegativeSeriesId(): String {
        return NEGATIVE_SERIES_ID
    }

    override fun isPositive(event: Event): Boolean {
        // Only link changes on the state field count. For example, Open to Fixed is positive,
        // while Fixed to another Fixed-named state is not, because the removed state is also in
        // the set.
        if (stateMemberName == event.memberName && event.type == XdEventType.MODIFY_LINK.entity) {
            val added = event.addedLinks.firstOrNull()?.toXd<XdState>()
            val removed = event.removedLinks.firstOrNull()?.toXd<XdState>()
            // if no link was removed, adding a fixed state still counts as positive
            return added != null && this.fixedStates.contains(added) && (removed == null || !this.fixedStates.contains(removed))
        }
        return false
    }

    override fun isNegative(event: Event): Boolean {
        return issueCreatedCategory.match(event)
    }

    /**
     * Every event goes on to the positive and negative checks; events that match neither are
     * ignored by handleEvent.
     */
    override fun isInteresting(event: Event): Boolean {
        return true
    }

    init {
        this.stateMemberName = findStatePrototype().id
    }

    companion object {
        private const val FIXED_STATE_VALUE_PRESENTATION = "Fixed"
        private const val POSITIVE_SERIES_ID = "fixed"
        private const val NEGATIVE_SERIES_ID = "reported"
    }
}
