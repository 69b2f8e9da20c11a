/*
 * Stores a report with its owner, filter query, project scope, cached result data, error and
 * calculation state, and decides who may read or change it. On each flush the name is trimmed and
 * checked, and an existing report whose query or project set changed is flagged for recalculation.
 * An empty project link means the scope is every project the owner can read issues in. Pinning is
 * kept per user in XdReportPin.
 */
package jetbrains.youtrack.reports.impl

import java.io.InputStream

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.persistent.Constraints
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import jetbrains.youtrack.reports.ReportCalculationException

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModel
import kotlinx.dnq.toXd
import kotlinx.dnq.xdBlobProp
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdNullableLongProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.util.getAddedLinks
import kotlinx.dnq.util.getRemovedLinks
import kotlinx.dnq.util.hasChanges

abstract class XdReport<T>(entity: Entity) : XdEntity(entity) {

    companion object : XdReportEntityType<Any, XdReport<Any>>("Report")

    var name by xdRequiredStringProp()
    var owner by xdLink1(XdUser)
    var query by xdStringProp()
    val projects by xdLink0_N(XdProject)
    var error by xdLink0_1(XdReportError)
    var errorMessage by xdBlobStringProp()
    var lastCalculated by xdNullableLongProp()
    var data by xdBlobProp()
    var hidden by xdBooleanProp()
    var visibleTo by xdLink0_1(XdUserGroup)
    var invalidationInterval by xdLongProp()
    var state by xdLink1(XdReportState, "__state__")
    var requiresRecalculation by xdBooleanProp()

    open val usedCustomFields: Iterable<XdCustomFieldPrototype> = listOf()

    @Suppress("UNCHECKED_CAST")
    val dataType: Class<out T>
        get() = XdModel.get(entity.type)!!.entityType.let { it as XdReportEntityType<T, XdReport<T>> }.dataType

    // without explicit projects, all projects readable by the owner are used
    val readableProjects: XdQuery<XdProject>
        get() = if (projects.isEmpty) {
            security.getProjects(owner.entity, Permission.READ_ISSUE, false).asQuery(XdProject)
        } else {
            projects
        }

    /**
     * New reports start in the CALCULATING state.
     */
    open fun constructor() {
        state = XdReportState.CALCULATING
    }

    override fun beforeFlush() {
        super.beforeFlush()

        // Trimming happens before the forbidden-character check, so the check sees the stored
        // value.
        if (isNew || hasChanges(XdReport<T>::name)) {
            name = name.trim()
            Constraints.assertNoForbiddenPathChars(entity, "name", localizer.localizedMsg("Report.Name"))
        }
        // New reports are skipped, and the flag is only ever set here, never cleared.
        if (!isNew && this.requiresRecalculation()) {
            requiresRecalculation = true
        }
    }


    /**
     * True when the query changed, or when the projects link changed with at least one link
     * actually added or removed.
     */
    open fun requiresRecalculation(): Boolean = hasChanges(XdReport<T>::query) ||
            hasChanges(XdReport<T>::projects) && (getAddedLinks(XdReport<T>::projects).isNotEmpty ||
            getRemovedLinks(XdReport<T>::projects).isNotEmpty)

    open val type: String
        get() = Companion.toShortType(entity.type)

    fun isPinned(user: XdUser): Boolean {
        return XdReportPin.isPinned(this, user)
    }

    fun setPinned(pinned: Boolean, user: XdUser) {
        XdReportPin.setPinned(this, user, pinned)
    }

    open fun handleReportCalculationException(e: ReportCalculationException) {}

    open fun clearError() {
        error = null
        errorMessage = null
    }

    /**
     * The owner can always read; anyone else only when visibleTo is set and they belong to that
     * group, so a null group gives false.
     */
    open fun canRead(user: XdUser = loggedInUser.toXd()) = owner == user ||
            visibleTo?.let { user.isInGroup(it) } ?: false

    /**
     * Only the owner may update, regardless of visibleTo.
     */
    open fun canUpdate(user: XdUser = loggedInUser.toXd()) = owner == user
}
