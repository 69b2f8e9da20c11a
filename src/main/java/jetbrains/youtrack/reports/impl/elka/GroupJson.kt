/*
 * Holds a group's label and its per-series issue counts.
 */
package jetbrains.youtrack.reports.impl.elka

data class GroupJson(val presentation: String, val values: List<Int>)
