/*
 * A custom-field usage that points at one report, so that removing the usage deletes that report.
 */
package jetbrains.youtrack.reports

import jetbrains.charisma.persistence.customfields.CustomField
import jetbrains.charisma.persistence.customfields.CustomFieldUsage
import jetbrains.youtrack.reports.impl.gap.Report

open class CustomFieldReportUsage(customField: CustomField? = null, open val report: Report<*>? = null) : CustomFieldUsage(customField) {
    /**
     * With no report set, the safe call makes this a no-op.
     */
    override fun remove() {
        report?.delete()
    }
}
