/*
 * Picks the wrapper class for a stored time-range entity from its persistent type, then wraps the
 * entity with that class.
 */
package jetbrains.youtrack.reports.impl.gap.ranges

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.reports.impl.XdFixedTimeRange
import jetbrains.youtrack.reports.impl.XdMovingTimeRange
import jetbrains.youtrack.reports.impl.XdNamedTimeRange
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.gap.Report

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel

object TimeRanges {
    private val timeRangeClassesMapping: Map<XdEntityType<XdEntity>, Class<out DatabaseEntity>> = hashMapOf(
            XdFixedTimeRange to FixedTimeRange::class.java,
            XdNamedTimeRange to NamedTimeRange::class.java,
            XdMovingTimeRange to MovingTimeRange::class.java)

    /**
     * The entity's type name is looked up in XdModel, so an XdFixedTimeRange entity yields
     * FixedTimeRange. An unknown type name falls back to XdReport, and any type missing from the
     * map yields Report.
     */
    fun wrapTimeRange(config: Entity) = XodusDatabase.wrap(timeRangeClassesMapping.getOrDefault(XdModel[config.type]?. entityType
            ?: (XdReport as XdEntityType<XdEntity>), Report::class.java), config) as AbstractTimeRange
}
