/*
 * When one custom field prototype is replaced by another, every report axis bound to the old
 * prototype is moved to the new one.
 */
package jetbrains.youtrack.reports

import jetbrains.charisma.customfields.complex.common.CustomFieldPrototypeReplaceListener
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.reports.impl.XdReportAxis
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.toXd
import org.springframework.stereotype.Service

@Service
class ReportAxisPrototypeReplaceListener : CustomFieldPrototypeReplaceListener {
    override fun replace(from: Entity, to: Entity) {
        // Both entities are wrapped as XdCustomFieldPrototype so they can be compared with and
        // assigned to the axis property; the target is wrapped again for each matching axis.
        val fromXd = from.toXd<XdCustomFieldPrototype>()

        XdReportAxis.filter { //update all axes that use the replaced prototype
            it.customFieldPrototype eq fromXd
        }.asSequence().forEach { it.customFieldPrototype = to.toXd<XdCustomFieldPrototype>() }
    }
}
