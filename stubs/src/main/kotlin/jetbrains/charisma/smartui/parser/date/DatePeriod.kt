// Stand-in for the host's date periods (jetbrains.charisma.smartui.parser.date).
package jetbrains.charisma.smartui.parser.date

abstract class DatePeriod {
    abstract val from: Long
    abstract val to: Long
}

open class RangeDatePeriod(override val from: Long, override val to: Long) : DatePeriod()
