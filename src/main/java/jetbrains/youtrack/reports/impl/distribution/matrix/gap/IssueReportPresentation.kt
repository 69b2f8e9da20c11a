/*
 * Two issue report presentations, each with a numeric id.
 */
package jetbrains.youtrack.reports.impl.distribution.matrix.gap

enum class IssueReportPresentation(val id: Int) {
  DEFAULT(0),
  MATRIX(1);

  companion object {
    /**
     * Inverse of id; any number other than 0 or 1 throws IllegalArgumentException.
     */
    fun byId(id: Int) = when (id) {
      0 -> DEFAULT
      1 -> MATRIX
      else -> throw IllegalArgumentException()
    }
  }
}
