/*
 * Declares a persistent enum entity type named IssueReportSortOrder with four entries: ascending
 * and descending order by count index, and ascending and descending order by display name.
 */
package jetbrains.youtrack.reports.impl.distribution.matrix

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.enum_.XdEnumEntityType

class XdIssueReportSortOrder(entity: Entity) : XdEnumEntity(entity) {
    companion object : XdEnumEntityType<XdIssueReportSortOrder>("IssueReportSortOrder", LegacyStoreContainer) {
        val COUNT_INDEX_ASC by enumField {}
        val COUNT_INDEX_DESC by enumField {}
        val DISPLAY_NAME_ASC by enumField {}
        val DISPLAY_NAME_DESC by enumField {}
    }
}
