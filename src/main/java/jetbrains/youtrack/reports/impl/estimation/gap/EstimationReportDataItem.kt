/*
 * Holds one estimation report row that links an issue, when there is one, to its estimate. The id
 * falls back on the stored entity id, while issue and issueId may be null.
 */
package jetbrains.youtrack.reports.impl.estimation.gap

import com.fasterxml.jackson.annotation.JsonIgnore

import jetbrains.charisma.persistent.Issue
import jetbrains.gap.resource.Entity

open class EstimationReportDataItem(@field:JsonIgnore private val issueValue: Issue? = null,
                                    @field:JsonIgnore private val issueEntityId: String? = null,
                                    @field:JsonIgnore private val estimationValue: ValuePresentation? = null) : Entity() {
  /**
   * The id is marked by whether an issue is present: an entity id of 42 gives "42" with an issue
   * and "-42" without one. It throws if issueEntityId is null.
   */
  override val id: String get() = "" + (if (issueValue != null) "" else "-") + "" + issueEntityId!!

  open val issue: Issue?
    get() = issueValue

  open val issueId: String?
    get() = issueValue?.issueId

  open val estimation: ValuePresentation
    get() = estimationValue!!
}
