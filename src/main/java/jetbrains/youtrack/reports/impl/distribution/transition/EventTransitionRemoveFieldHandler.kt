/*
 * When a field is removed from a bundle, unlinks it from each event transition report that lists
 * it as a source or target state.
 */
package jetbrains.youtrack.reports.impl.distribution.transition

import jetbrains.charisma.customfields.persistence.fields.RemoveFieldHandler
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.query
import org.springframework.stereotype.Component

@Component
class EventTransitionRemoveFieldHandler: RemoveFieldHandler {

    override fun handleFieldRemove(field: XdField, bundle: XdFieldBundle<*>) {
        // Two separate queries are needed because the field may appear in either set or in both.
        XdEventTransitionReport.query(XdEventTransitionReport::sourceStates.contains(field)).asIterable().forEach { it.sourceStates.remove(field) }
        XdEventTransitionReport.query(XdEventTransitionReport::targetStates.contains(field)).asIterable().forEach { it.targetStates.remove(field) }
    }

}
