/*
 * Moves reports between accounts when users or groups are merged or deleted. A user merge renames
 * each of the old user's reports where needed to avoid a name clash, then hands it to the
 * surviving user, or to xdDeletedUser if that user is the guest. A user deletion first deletes the
 * deleted user's reports that have no visibleTo group, then runs the same merge for the rest.
 * Group merge and deletion both repoint visibleTo to the target group, and hasUsages reports
 * whether any report still points at a group.
 */
package jetbrains.youtrack.reports

import jetbrains.charisma.persistence.security.UserGroupMergeHandler
import jetbrains.charisma.persistent.security
import jetbrains.charisma.persistent.xdDeletedUser
import jetbrains.charisma.plugins.UserMergeHandler
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import jetbrains.youtrack.reports.impl.XdReport
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.toXd
import org.springframework.stereotype.Service

@Service
class ReportMergeHandler : UserMergeHandler, UserGroupMergeHandler {
    override fun userMerged(from: Entity, into: Entity) {
        // Collects the lowercased names handed out during this merge, so two moved reports cannot
        // both keep the same name; existingReports is a query and is re-run on each name check.
        val used = HashSet<String>()
        val intoXd = into.toXd<XdUser>()
        val fromXd = from.toXd<XdUser>()
        val existingReports = XdReport.filter { it.owner.eq(intoXd) }
        val oldUserReports = XdReport.filter { it.owner.eq(fromXd) }

        for (report in oldUserReports.asSequence()) {
            report.name = chooseUniqueName(existingReports, "${report.name} (${fromXd.login})", used, report.name)
            if (security.isGuest(into)) {
                report.owner = xdDeletedUser
            } else {
                report.owner = intoXd
            }
        }
    }

    override fun userDeleted(deleted: Entity, successor: Entity) {
        val xdDeleted = deleted.toXd<XdUser>()
        // Only reports without a visibleTo group are deleted here; all others pass to the
        // successor through userMerged.
        val reportsToRemove = XdReport.filter {
            it.owner.eq(xdDeleted).and(it.visibleTo.eq(null))
        }
        for (report in reportsToRemove.asSequence()) {
            report.delete()
        }
        userMerged(deleted, successor)
    }

    override fun groupMerged(from: Entity, to: Entity) {
        val xdTo = to.toXd<XdUserGroup>()
        val xdFrom = from.toXd<XdUserGroup>()
        for (report in XdReport.filter { it.visibleTo.eq(xdFrom) }.asSequence()) {
            report.visibleTo = xdTo
        }
    }

    override fun hasUsages(group: Entity): Boolean {
        return XdReport.filter { it.visibleTo.eq(group.toXd()) }.isNotEmpty
    }

    override fun priority(): Int {
        return 10000
    }

    override fun groupDeleted(deleted: Entity, successor: Entity) {
        groupMerged(deleted, successor)
    }

    /**
     * Keeps currentName unless it was already handed out in this merge or a report in query has
     * exactly that name. If so, it uses suggestedName, or currentName plus the current
     * milliseconds if suggestedName is taken too. Example: moving "Bugs" from login ann onto a
     * user who owns "Bugs" gives "Bugs (ann)".
     */
    private fun chooseUniqueName(query: XdQuery<out XdReport<*>>, suggestedName: String, usedNames: MutableSet<String>, currentName: String): String {
        var newName = suggestedName
        val lowerName = currentName.toLowerCase()
        if (lowerName in usedNames || query.filter { it.name.eq(currentName) }.isNotEmpty) {
            if (query.filter { it.name.eq(newName) }.isNotEmpty) {
                newName = "$currentName ${System.currentTimeMillis()}"
            }
        } else {
            newName = currentName
        }
        usedNames.add(newName.lowercase())
        return newName
    }
}
