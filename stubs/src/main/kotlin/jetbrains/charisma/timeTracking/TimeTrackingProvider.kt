// Stand-in for the host's time tracking settings provider (jetbrains.charisma.timeTracking), over the work time settings.
package jetbrains.charisma.timeTracking

import jetbrains.youtrack.timetracking.workTimeSettings

object TimeTrackingProvider {
    val daysAWeek: Int get() = workTimeSettings.daysInWeek
    val hoursADay: Int get() = workTimeSettings.hoursInDay
}

val timeTrackingProvider get() = TimeTrackingProvider
