/*
 * Stores a per-user pinned flag for reports, at most one entity per user and report pair. isPinned
 * reads that flag and falls back to report ownership when no entity exists. setPinned finds or
 * creates the pair's entity and writes the flag. Deleting the user or the report also deletes
 * their pins.
 */
package jetbrains.youtrack.reports.impl

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.creator.findOrNew
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink1
import kotlin.reflect.KProperty1

class XdReportPin(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdReportPin>("ReportPin", LegacyStoreContainer) {
        // Without a stored pin, a report counts as pinned for its owner only
        fun isPinned(report: XdReport<*>, user: XdUser): Boolean {
            val reportPin = filter {
                (it.user eq user) and (it.report eq report)
            }.firstOrNull()

            return reportPin?.pinned ?: (report.owner == user)
        }

        fun setPinned(report: XdReport<*>, user: XdUser, pinned: Boolean) {
            // findOrNew matches on the assigned user and report, so repeated calls update the same
            // pin instead of adding another one.
            val pin = findOrNew {
                this.user = user
                @Suppress("UNCHECKED_CAST")
                this.report = report as XdReport<Any>
            }
            // Storing false for the owner overrides the ownership default, so an owner can unpin
            // their own report.
            pin.pinned = pinned
        }

        /**
         * The user and report index makes each pair unique, which isPinned relies on when it takes
         * the first match.
         */
        override val compositeIndices: List<List<KProperty1<XdReportPin, *>>>
            get() = listOf(
                    listOf(XdReportPin::user, XdReportPin::report)
            )
    }

    var pinned by xdBooleanProp()
    var user by xdLink1(XdUser, onTargetDelete = OnDeletePolicy.CASCADE)
    var report by xdLink1(XdReport, onTargetDelete = OnDeletePolicy.CASCADE)
}
