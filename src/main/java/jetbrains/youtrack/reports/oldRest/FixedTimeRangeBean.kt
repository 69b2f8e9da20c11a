/*
 * Holds an optional from/to range that Jackson binds to the JSON keys from and to.
 */
package jetbrains.youtrack.reports.oldRest

import com.fasterxml.jackson.annotation.JsonProperty

data class FixedTimeRangeBean(
        @JsonProperty("from") var from: Long? = null,
        @JsonProperty("to") var to: Long? = null
)
