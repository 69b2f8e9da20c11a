/*
 * Asynchronously watches updates to custom field prototypes. When the updated prototype has the
 * multi-user type, it clears assigneeField on every capacity config that points to that prototype.
 */
package jetbrains.youtrack.reports.impl.gantt

import jetbrains.charisma.customfields.complex.user.multiUserFieldType
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.youtrack.persistent.listeners.GlobalXdListener

import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

import org.springframework.stereotype.Component

@Component
open class FieldTypeChangeListener : GlobalXdListener<XdCustomFieldPrototype>() {

    override fun updatedAsync(old: XdCustomFieldPrototype, current: XdCustomFieldPrototype) {
        // Only the new type is checked, so this runs on any update while the field stays
        // multi-user, not just on the type change.
        if (current.type == multiUserFieldType) {
            XdCapacityConfig.query(XdCapacityConfig::assigneeField eq current).asIterable().forEach {
                it.assigneeField = null
            }
        }
    }
}
