/*
 * Holds matrix report data; counts is indexed first by the x column's index, then by the y
 * column's, so each x column has one IntArray.
 */
package jetbrains.youtrack.reports.impl.distribution.matrix

import jetbrains.youtrack.reports.impl.distribution.ColumnJson

data class MatrixReportDataJson(
    val xcolumns: List<ColumnJson> = emptyList(),
    val ycolumns: List<ColumnJson> = emptyList(),
    val counts: Array<IntArray> = arrayOf(),
    val queryStrings: Array<Array<String?>> = arrayOf(),
    val xfilter: String,
    val yfilter: String,
    val tooBig: Boolean = false
) {
    fun getCount(x: ColumnJson, y: ColumnJson): Int {
        return counts[x.index][y.index]
    }
}
