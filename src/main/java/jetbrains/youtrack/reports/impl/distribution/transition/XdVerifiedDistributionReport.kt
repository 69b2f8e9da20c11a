/*
 * Models a report on issues entering verification: it names no source states and takes as targets
 * the allowed states whose names mention verification.
 */
package jetbrains.youtrack.reports.impl.distribution.transition

import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdState
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.reports.impl.XdReportEntityType
import jetbrains.youtrack.reports.impl.distribution.ColumnsDataJson
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asIterable

open class XdVerifiedDistributionReport(entity: Entity) : XdAbstractTransitionReport(entity) {
    companion object : XdReportEntityType<ColumnsDataJson, XdVerifiedDistributionReport>("VerifiedDistributionReport")

    override val isOnlyStatesFields = true

    override fun getSourceBundleElements(allowed: XdQuery<out XdField>): List<XdField> =
        emptyList<XdField>()

    override fun getTargetBundleElements(allowed: XdQuery<out XdField>): List<XdField> =
        allowed.asIterable().filter {
            // Case-insensitive substring test: "To Verify" matches via "verify", "Verified" or
            // "Verification" via "verifi", while "Open" matches neither.
            it is XdState && it.name!!.toLowerCase().let { name -> name.contains("verify") || name.contains("verifi") }
        }
}
