/*
 * Exposes a stored XdReportError enum value as a REST entity through EnumXdEntity.
 */
package jetbrains.youtrack.reports.impl.gap

import jetbrains.youtrack.gaprest.db.util.EnumXdEntity
import jetbrains.youtrack.reports.impl.XdReportError
import kotlinx.dnq.toXd

open class ReportError : EnumXdEntity() {
    override val xdEntity: XdReportError
        get() = entity.toXd()
}
