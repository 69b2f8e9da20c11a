/*
 * Shows a time-period estimate kept as an integer string: id and value return it as is, while
 * presentation formats it for display.
 */
package jetbrains.youtrack.reports.impl.estimation.gap

import com.fasterxml.jackson.annotation.JsonIgnore

import jetbrains.youtrack.timetracking.workTimeSettings

open class PeriodValuePresentation(@field:JsonIgnore private val rawValue: String? = null) : ValuePresentation() {
  override val id: String get() = rawValue!!

  override val value: String
    get() = rawValue!!

  /**
   * Parses the raw string as an Int and formats it with the global work time settings, so a
   * non-numeric value throws NumberFormatException.
   */
  override val presentation: String
    get() = workTimeSettings.format(rawValue!!.toInt())
}
