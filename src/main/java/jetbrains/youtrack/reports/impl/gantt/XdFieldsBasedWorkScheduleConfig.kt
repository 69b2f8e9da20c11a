/*
 * Persisted work-schedule config that takes the schedule from two optional custom fields, one for
 * the start date and one for the due date. Before each flush it checks that each field that is set
 * has the date type. If not, it fails with a user-facing message. A field left unset passes the
 * check.
 */
package jetbrains.youtrack.reports.impl.gantt

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.simple.common.dateFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.persistent.userFriendlyFail
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdLink0_1

open class XdFieldsBasedWorkScheduleConfig(entity: Entity) : XdWorkScheduleConfig(entity) {
    companion object : XdNaturalEntityType<XdFieldsBasedWorkScheduleConfig>("FieldsBasedWorkScheduleConfig", LegacyStoreContainer)

    var startDateField: XdCustomFieldPrototype? by xdLink0_1(XdCustomFieldPrototype)
    var dueDateField: XdCustomFieldPrototype? by xdLink0_1(XdCustomFieldPrototype)

    override fun beforeFlush() {
        super.beforeFlush()
        assertDateField(startDateField, localizer.localizedMsg("FieldsBasedWorkScheduleConfig.Start_date_field_should_have_type_date"))
        assertDateField(dueDateField, "Due date field should have type date")
    }

    /**
     * A null prototype is skipped, so only a linked field of a non-date type fails. The entity is
     * passed as context only while it is not removed.
     */
    private fun assertDateField(prototype: XdCustomFieldPrototype?, badTypeMessge: String) {
        prototype?.let {
            if (it.type != dateFieldType) {
                // A removed entity is reported without a reference to itself
                if (isRemoved) {
                    userFriendlyFail(badTypeMessge)
                }
                userFriendlyFail(badTypeMessge, this)
            }
        }
    }
}
