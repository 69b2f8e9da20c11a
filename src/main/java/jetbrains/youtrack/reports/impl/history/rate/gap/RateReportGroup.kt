/*
 * One rate-report point; its id is the timestamp as text, so timestamp must be set before id is
 * read.
 */
package jetbrains.youtrack.reports.impl.history.rate.gap

import jetbrains.gap.resource.Entity

class RateReportGroup(val timestamp: Long? = null, val positive: Int? = null, val negative: Int? = null) : Entity() {
    override val id: String get() = timestamp!!.toString()
}
