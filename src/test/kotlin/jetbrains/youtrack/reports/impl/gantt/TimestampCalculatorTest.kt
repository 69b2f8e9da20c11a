package jetbrains.youtrack.reports.impl.gantt

import jetbrains.youtrack.host.millis
import org.joda.time.DateTimeZone
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class TimestampCalculatorTest {
    @Test
    fun aSundayOfTheWorkWeekCountsAsAWorkDay() {
        // Sunday to Friday are work days; Wednesday 2026-01-07 to Monday 2026-01-12 spans Wed, Thu, Fri, Sat and Sun.
        val calculator = TimestampCalculator(6, 0b0111111, millis("2026-01-07"), DateTimeZone.UTC)
        assertEquals(4f, calculator.calculate(millis("2026-01-12")))
    }
}
