// Stand-in for the host's REST form of a period (jetbrains.youtrack.timetracking.periodField.PeriodValue): its
// minutes of work time and their presentation.
package jetbrains.youtrack.timetracking.periodField

import jetbrains.youtrack.timetracking.workTimeSettings
import org.joda.time.Period

class PeriodValue(period: Period) {
    val minutes: Int = workTimeSettings.run {
        ((period.weeks * daysInWeek + period.days) * hoursInDay + period.hours) * 60 + period.minutes
    }
    val presentation: String get() = workTimeSettings.format(minutes)
}
