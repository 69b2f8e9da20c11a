/*
 * Holds one column of a distribution report: its label, the query it stands for, issue count,
 * position, sort and colour indexes and optional user data. The factory takes the colour from the
 * filter parameter's field value.
 */
package jetbrains.youtrack.reports.impl.distribution

import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.smartui.filter.FilterParam
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd

data class ColumnJson(
        var displayName: String,
        var queryString: String? = null,
        var size: Int = 0,
        var index: Int = 0,
        var naturalSortIndex: Int = 0,
        var colorIndex: Int = 0,
        var avatarUrl: String? = null,
        var userRingId: String? = null
) {
    companion object {
        fun of(param: FilterParam, queryString: String?, displayName: String, size: Int, index: Int,
               avatarUrl: String?, userRingId: String?): ColumnJson {
            // The colour index is -1 unless the filter value is an Entity whose entity is an
            // XdField; naturalSortIndex keeps its default of 0.
            return ColumnJson(displayName, queryString, size, index, colorIndex = (param.filterField.fieldValue as? Entity)?.toXd<XdEntity>()?.let { (it as? XdField)?.colorIndex }
                    ?: -1,
                    avatarUrl = avatarUrl, userRingId = userRingId
            )
        }
    }
}
