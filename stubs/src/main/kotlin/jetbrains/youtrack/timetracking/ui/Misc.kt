// Stand-in for the host's time tracking presentation helpers (jetbrains.youtrack.timetracking.ui).
package jetbrains.youtrack.timetracking.ui

import jetbrains.youtrack.timetracking.periodField.PeriodValue
import org.joda.time.Period

object Misc {
    /** The period in work time, such as "1d 2h". */
    fun getItemPeriodRepresentation(period: Period, b: Boolean): String = PeriodValue(period).presentation
}
