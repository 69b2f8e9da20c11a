/*
 * Base wrapper for stored time-range entities; subclasses narrow xdEntity to their own persistent
 * type.
 */
package jetbrains.youtrack.reports.impl.gap.ranges

import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.reports.impl.XdAbstractTimeRange

import kotlinx.dnq.toXd

abstract class AbstractTimeRange : XdDatabaseEntity() {
    override val xdEntity: XdAbstractTimeRange
        get() = entity.toXd()
}
