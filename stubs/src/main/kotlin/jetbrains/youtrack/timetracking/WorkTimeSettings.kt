// Stand-in for the host's work time settings (jetbrains.youtrack.timetracking.workTimeSettings): hours a day, days a
// week and the work days, from the host data; zero when the host data sets none.
package jetbrains.youtrack.timetracking

object WorkTimeSettings {
    @Volatile var hoursInDay = 0
    @Volatile var daysInWeek = 0
    /** Bit n is set when day n of the week is a work day, Sunday being 0. */
    @Volatile var _worksDaysOfWeek = 0

    /** Minutes as "1w 2d 3h 30m" with the configured day and week. */
    fun format(minutes: Int): String {
        var rest = minutes
        return listOf("w" to daysInWeek * hoursInDay * 60, "d" to hoursInDay * 60, "h" to 60, "m" to 1)
                .mapNotNull { (unit, size) -> if (size > 0 && rest / size > 0) "${rest / size}$unit".also { rest %= size } else null }
                .joinToString(" ").ifEmpty { "0m" }
    }
}

val workTimeSettings get() = WorkTimeSettings
