/*
 * Clamps both ends of a period to now; e.g. from=5, to=20, now=10 gives 5..10.
 */
package jetbrains.youtrack.reports.impl

import jetbrains.charisma.smartui.parser.date.RangeDatePeriod
import kotlin.math.min

class PeriodWithoutFuture(from: Long, to: Long, now: Long) : RangeDatePeriod(min(now, from), min(now, to)) {
    constructor(range: XdAbstractTimeRange, now: Long) : this(range.getRange(now).from, range.getRange(now).to, now)
}
