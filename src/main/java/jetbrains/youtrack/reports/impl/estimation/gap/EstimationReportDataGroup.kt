/*
 * Holds one named group of estimation report rows with the group's estimate, as an entity whose
 * constructor fields are hidden from JSON and exposed only through the open getters. Each getter
 * and the id throw a NullPointerException if its backing value was left at the null default.
 */
package jetbrains.youtrack.reports.impl.estimation.gap

import com.fasterxml.jackson.annotation.JsonIgnore

import jetbrains.gap.resource.Entity

open class EstimationReportDataGroup(@field:JsonIgnore val groupName: String? = null,
                                     @field:JsonIgnore val items: List<EstimationReportDataItem>? = null,
                                     @field:JsonIgnore private val estimationValue: ValuePresentation? = null) : Entity() {
  override val id: String get() = groupName!!

  open val name: String
    get() = groupName!!

  open val estimation: ValuePresentation
    get() = estimationValue!!

  open val issueItems: List<EstimationReportDataItem>
    get() = items!!
}
