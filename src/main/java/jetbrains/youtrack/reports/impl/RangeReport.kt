/*
 * Contract for reports that can supply a stored time range, possibly null.
 */
package jetbrains.youtrack.reports.impl

interface RangeReport {
    fun findRange(): XdAbstractTimeRange?
}
