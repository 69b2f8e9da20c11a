/*
 * Shows a plain numeric estimate: id, value and presentation all return the raw string unchanged,
 * and each throws if none was given.
 */
package jetbrains.youtrack.reports.impl.estimation.gap

import com.fasterxml.jackson.annotation.JsonIgnore

open class NumberValuePresentation(@field:JsonIgnore private val rawValue: String? = null) : ValuePresentation() {
  override val id: String get() = rawValue!!

  override val value: String
    get() = rawValue!!

  override val presentation: String
    get() = rawValue!!
}
