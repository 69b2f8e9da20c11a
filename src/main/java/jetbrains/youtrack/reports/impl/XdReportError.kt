/*
 * Defines the persistent enumeration of report error kinds in the legacy store: incorrect query,
 * internal, too long and calculation error.
 */
package jetbrains.youtrack.reports.impl

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.enum_.XdEnumEntityType

class XdReportError(entity: Entity) : XdEnumEntity(entity) {
    companion object : XdEnumEntityType<XdReportError>("ReportError", LegacyStoreContainer) {
        val INCORRECT_QUERY by enumField { }
        val INTERNAL by enumField { }
        val TOO_LONG by enumField { }
        val CALCULATION_ERROR by enumField { }
    }
}
