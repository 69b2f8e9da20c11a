/*
 * Pairs each of four date grouping steps with the persistent entity from DateGroupingOptionImpl,
 * and maps such an entity back to its constant through fromEntity.
 */
package jetbrains.youtrack.reports.impl.distribution.matrix.gap

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.dates.DateGroupingOptionImpl

enum class DateGroupingOption {
    DAY {
        override val enumConst: Entity
            get() = DateGroupingOptionImpl.DAY.get()
    },
    WEEK {
        override val enumConst: Entity
            get() = DateGroupingOptionImpl.WEEK.get()
    },
    MONTH {
        override val enumConst: Entity
            get() = DateGroupingOptionImpl.MONTH.get()
    },
    YEAR {
        override val enumConst: Entity
            get() = DateGroupingOptionImpl.YEAR.get()
    };

    abstract val enumConst: Entity

    companion object {
        /**
         * Null input gives null; an entity matching no constant's enumConst makes first throw
         * NoSuchElementException.
         */
        fun fromEntity(entity: Entity?) = entity?.let { values().first { it.enumConst == entity } }
    }
}
