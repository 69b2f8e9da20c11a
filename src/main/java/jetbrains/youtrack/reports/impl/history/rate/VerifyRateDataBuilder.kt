/*
 * Configures the rate data builder to count verifications against reopenings. At construction,
 * every XdState is sorted once into a verified, fixed (resolved) or open set, and the state
 * property's id is captured. An event is interesting only when it modifies that state link away
 * from a fixed state, either to none or to a state with a different name. It is positive when the
 * new state is verified and negative when the new state is open.
 */
package jetbrains.youtrack.reports.impl.history.rate

import java.util.LinkedHashSet
import jetbrains.charisma.customfields.persistence.fields.XdState
import jetbrains.charisma.smartui.parser.date.DatePeriod
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.event.persistent.XdEventType
import jetbrains.youtrack.gaprest.db.util.asIterable
import jetbrains.youtrack.reports.impl.XdReport
import kotlinx.dnq.toXd

class VerifyRateDataBuilder(report: XdReport<*>, period: DatePeriod, now: Long) : RateDataBuilder(report, period, now) {

    private val verifiedStates = LinkedHashSet<Entity>()
    private val fixedStates = LinkedHashSet<Entity>()
    private val openStates = LinkedHashSet<Entity>()
    private val stateMemberName: String?

    init {
        stateMemberName = findStatePrototype().id
        for (state in XdState.all().asIterable()) {
            val s = state.name!!.toLowerCase()
            // The name test is case-insensitive and runs first, so a resolved state named, for
            // example, Verified goes into the verified set rather than the fixed set.
            if (s.startsWith(VERIFIED_STATE_ROOT)) {
                verifiedStates.add(state.entity)
            } else if (state.isResolved) {
                fixedStates.add(state.entity)
            } else {
                openStates.add(state.entity)
            }
        }
    }

    override fun getPositiveSeriesId(): String {
        return POSITIVE_SERIES_ID
    }

    override fun getNegativeSeriesId(): String {
        return NEGATIVE_SERIES_ID
    }

    override fun isPositive(event: Event): Boolean {
        // Only the first added link is checked. When no state was added, the event is neither
        // positive nor negative.
        val added = event.addedLinks.firstOrNull()
        return added != null && verifiedStates.contains(added)
    }

    override fun isNegative(event: Event): Boolean {
        val added = event.addedLinks.firstOrNull()
        return added != null && openStates.contains(added)
    }

    override fun isInteresting(event: Event): Boolean {
        if (stateMemberName == event.memberName && event.type == XdEventType.MODIFY_LINK.entity) {
            val added = event.addedLinks.firstOrNull()?.toXd<XdState>()
            val removed = event.removedLinks.firstOrNull()?.toXd<XdState>()
            // Example: Fixed to Verified is interesting, and so is Fixed to no state; a change
            // between two states both named Fixed is not.
            return removed != null && fixedStates.contains(removed.entity) &&
                    (added == null || removed.name != added.name)
        }
        return false
    }

    companion object {
        private const val VERIFIED_STATE_ROOT = "verif"
        private const val POSITIVE_SERIES_ID = "verified"
        private const val NEGATIVE_SERIES_ID = "reopened"
    }
}
