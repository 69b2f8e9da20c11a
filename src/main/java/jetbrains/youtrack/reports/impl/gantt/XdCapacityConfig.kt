/*
 * Holds persistent capacity settings owned by a Gantt report, naming the custom field that gives
 * an issue's assignee. Before each flush the linked field must be a single-user field; otherwise a
 * user-facing failure is raised. getIssueAssignee reads that field's first value on an issue.
 */
package jetbrains.youtrack.reports.impl.gantt

import jetbrains.charisma.customfields.complex.user.singleUserFieldType
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.userFriendlyFail
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdParent

open class XdCapacityConfig(entity: Entity) : XdEntity(entity) {
    var report: XdGanttReport by xdParent(XdGanttReport::capacityConfig)

    var assigneeField: XdCustomFieldPrototype? by xdLink0_1(XdCustomFieldPrototype)

    override fun beforeFlush() {
        super.beforeFlush()

        assigneeField?.apply {
            if (type != singleUserFieldType) {
                // Only a live entity is passed along with the failure; a removed one is left out.
                if (this@XdCapacityConfig.isRemoved) {
                    userFriendlyFail("Field should have user type")
                } else {
                    userFriendlyFail("Field should have user type", this@XdCapacityConfig)
                }
            }
        }
    }

    companion object : XdNaturalEntityType<XdCapacityConfig>("CapacityConfig", LegacyStoreContainer)

    fun getIssueAssignee(issue: XdIssue): XdUser? {
        /**
         * Returns null when no field is set, when the issue has no value, or when the first value
         * is not an XdUser.
         */
        return assigneeField?.getValues(issue)?.firstOrNull() as? XdUser
    }
}
