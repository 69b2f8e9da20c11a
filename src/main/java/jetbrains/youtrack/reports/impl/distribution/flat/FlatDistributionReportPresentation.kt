/*
 * Maps a stored integer id to the default or pie presentation of a flat report.
 */
package jetbrains.youtrack.reports.impl.distribution.flat

enum class FlatDistributionReportPresentation(val id: Int) {
    DEFAULT(0),
    PIE(1);

    companion object {
        /**
         * Any id other than 0 or 1 throws IllegalArgumentException with no message.
         */
        fun byId(id: Int): FlatDistributionReportPresentation {
            return when (id) {
                0 -> DEFAULT
                1 -> PIE
                else -> throw IllegalArgumentException()
            }
        }
    }
}
