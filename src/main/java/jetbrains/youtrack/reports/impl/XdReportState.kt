package jetbrains.youtrack.reports.impl

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.enum_.XdEnumEntityType

/**
 * Stored entity type ReportState: the calculation state a report is in.
 */
class XdReportState(entity: Entity) : XdEnumEntity(entity) {
    companion object : XdEnumEntityType<XdReportState>("ReportState", LegacyStoreContainer) {
        val CALCULATING by enumField { }
        val READY by enumField { }
        val ERROR by enumField { }
    }
}
