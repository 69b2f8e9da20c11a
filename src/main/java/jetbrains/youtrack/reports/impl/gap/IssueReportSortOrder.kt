/*
 * Maps each of the four sort orders to its persistent XdIssueReportSortOrder entity, and back
 * again.
 */
package jetbrains.youtrack.reports.impl.gap

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.reports.impl.distribution.matrix.XdIssueReportSortOrder

enum class IssueReportSortOrder {
    COUNT_INDEX_ASC {
        override fun getEnumConst(): Entity = XdIssueReportSortOrder.COUNT_INDEX_ASC.entity
    },
    COUNT_INDEX_DESC {
        override fun getEnumConst(): Entity = XdIssueReportSortOrder.COUNT_INDEX_DESC.entity
    },
    DISPLAY_NAME_ASC {
        override fun getEnumConst(): Entity = XdIssueReportSortOrder.DISPLAY_NAME_ASC.entity
    },
    DISPLAY_NAME_DESC {
        override fun getEnumConst(): Entity =
                XdIssueReportSortOrder.DISPLAY_NAME_DESC.entity
    };

    abstract fun getEnumConst(): Entity

    companion object {
        /**
         * Scans the constants in declaration order and compares entities with ==. first throws
         * NoSuchElementException when no constant matches.
         */
        fun fromEntity(const: Entity): IssueReportSortOrder =
                IssueReportSortOrder.values().first { it.getEnumConst() == const }
    }
}
