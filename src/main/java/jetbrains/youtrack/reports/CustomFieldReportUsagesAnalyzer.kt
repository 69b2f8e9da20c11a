/*
 * Finds every report that depends on a given custom field and reports each one as a usage that can
 * delete it.
 */
package jetbrains.youtrack.reports

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.persistence.customfields.CustomField
import jetbrains.charisma.persistence.customfields.CustomFieldUsage
import jetbrains.charisma.persistence.customfields.CustomFieldUsagesAnalyzer
import jetbrains.youtrack.gaprest.db.util.asIterable
import jetbrains.youtrack.reports.impl.XdReport
import kotlinx.dnq.toXd
import org.springframework.stereotype.Service

@Service
class CustomFieldReportUsagesAnalyzer : CustomFieldUsagesAnalyzer {
    override fun getUsages(field: CustomField): Collection<CustomFieldUsage> {
        // The usage check compares against prototype entities, so the field's entity is converted
        // to its XdCustomFieldPrototype wrapper first.
        val fieldXd = field.entity.toXd<XdCustomFieldPrototype>()
        // Every report is fetched and tested in memory with the Kotlin filter, not in a database
        // query.
        return XdReport.all().asIterable().filter {
            it.usedCustomFields.contains(fieldXd)
        }.map {
                    // Each match is wrapped through reportTypeMapping into its Report object,
                    // which CustomFieldReportUsage.remove later deletes.
                    CustomFieldReportUsage(field, reportTypeMapping.wrap(it.entity))
                }
    }
}
