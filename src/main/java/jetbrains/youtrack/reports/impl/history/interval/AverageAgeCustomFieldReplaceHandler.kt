/*
 * Repoints average-age reports at a new custom field prototype when one prototype is replaced by
 * another.
 */
package jetbrains.youtrack.reports.impl.history.interval

import jetbrains.charisma.customfields.complex.common.CustomFieldPrototypeReplaceListener
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.toXd
import org.springframework.stereotype.Service

@Service
class AverageAgeCustomFieldReplaceHandler : CustomFieldPrototypeReplaceListener {
    override fun replace(from: Entity, to: Entity) {
        // Only reports whose prototype equals the replaced one are loaded, and each is reassigned
        // to the replacement, so reports on other prototypes stay untouched.
        XdAverageAgeReport.filter { it.customFieldPrototype eq from.toXd<XdCustomFieldPrototype>() }.asSequence().forEach {
            it.customFieldPrototype = to.toXd()
        }
    }
}
