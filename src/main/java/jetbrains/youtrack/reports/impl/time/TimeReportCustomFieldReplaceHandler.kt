/*
 * Spring service implementing the custom field prototype replace listener: it regroups each
 * XdTimeReport whose groupBy is the from entity under the to entity.
 */
package jetbrains.youtrack.reports.impl.time

import jetbrains.charisma.customfields.complex.common.CustomFieldPrototypeReplaceListener
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.toXd
import org.springframework.stereotype.Service

@Service
class TimeReportCustomFieldReplaceHandler : CustomFieldPrototypeReplaceListener {
    override fun replace(from: Entity, to: Entity) {
        // Reports grouped by any other field are left as they are.
        XdTimeReport.filter { it.groupBy eq from.toXd() }.asSequence().forEach { it.groupBy = to.toXd() }
    }
}
