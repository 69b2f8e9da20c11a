// Stand-in for the host's date search service (jetbrains.charisma.smartui.parser.date): groupings of dates into days,
// weeks, months and years, and date period values.
package jetbrains.charisma.smartui.parser.date

import jetbrains.charisma.keyword.DateFieldValue
import jetbrains.charisma.keyword.dayText
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.DateGrouping
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.core.persistent.XdDateGroupingOption
import kotlinx.dnq.toXd
import org.joda.time.DateTime

enum class DateGroupings(private val pattern: String) : DateGrouping {
    DAY("yyyy-MM-dd") {
        override fun start(time: DateTime): DateTime = time.withTimeAtStartOfDay()
        override fun next(start: DateTime): DateTime = start.plusDays(1)
    },
    WEEK("xxxx-'W'ww") {
        override fun start(time: DateTime): DateTime = time.withDayOfWeek(1).withTimeAtStartOfDay()
        override fun next(start: DateTime): DateTime = start.plusWeeks(1)
    },
    MONTH("yyyy-MM") {
        override fun start(time: DateTime): DateTime = time.withDayOfMonth(1).withTimeAtStartOfDay()
        override fun next(start: DateTime): DateTime = start.plusMonths(1)
    },
    YEAR("yyyy") {
        override fun start(time: DateTime): DateTime = time.withDayOfYear(1).withTimeAtStartOfDay()
        override fun next(start: DateTime): DateTime = start.plusYears(1)
    };

    override fun presentation(start: DateTime): String = start.toString(pattern)
}

open class DateFieldService {
    /** The grouping a date grouping option (DAY, WEEK, MONTH, YEAR) names; none for none. */
    fun createGrouping(option: Entity?): DateGrouping? = option?.let { DateGroupings.valueOf(it.toXd<XdDateGroupingOption>().name) }

    fun createFutureDateGrouping(): DateGrouping = DateGroupings.DAY

    fun createDatePeriodFieldValue(period: DatePeriod): IFieldValue<*> = DateFieldValue("", period, dayText(period.from) + " .. " + dayText(period.to))
}
