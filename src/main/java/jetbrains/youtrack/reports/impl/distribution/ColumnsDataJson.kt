/*
 * Wraps the column list of a distribution report; empty by default.
 */
package jetbrains.youtrack.reports.impl.distribution

data class ColumnsDataJson(
        var columns: List<ColumnJson> = emptyList()
)
