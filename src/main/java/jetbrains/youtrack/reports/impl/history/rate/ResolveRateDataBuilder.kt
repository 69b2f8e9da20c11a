/*
 * Configures the rate data builder to count resolutions. Events on the resolved property, or
 * matching the issue-created category, are interesting. Those that set a non-null resolved value
 * are positive.
 */
package jetbrains.youtrack.reports.impl.history.rate

import jetbrains.charisma.smartui.parser.date.DatePeriod
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.reports.impl.XdReport

class ResolveRateDataBuilder(report: XdReport<*>, period: DatePeriod, now: Long) : RateDataBuilder(report, period, now) {

    private val resolvedMemberName = "resolved"
    /**
     * Looked up from ServiceLocator on every access rather than cached.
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
        // An event that clears resolved has a null new value, so it is not positive.
        return resolvedMemberName == event.memberName && event.newPropertyValue != null
    }

    override fun isNegative(event: Event): Boolean {
        // Returns true for every event, so a positive event passes this check as well.
        return true
    }

    override fun isInteresting(event: Event): Boolean {
        return resolvedMemberName == event.memberName || issueCreatedCategory.match(event)
    }

    companion object {
        private const val POSITIVE_SERIES_ID = "resolved"
        private const val NEGATIVE_SERIES_ID = "unresolved"
    }
}
