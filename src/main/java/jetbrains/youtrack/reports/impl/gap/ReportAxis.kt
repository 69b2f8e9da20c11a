/*
 * Wraps a persisted XdReportAxis as a REST entity. Its own property is the axis filter field,
 * stored through a FilterFieldLink built from the three names in the companion object.
 */
package jetbrains.youtrack.reports.impl.gap

import jetbrains.charisma.keyword.FilterField
import jetbrains.charisma.keyword.FilterFieldLink
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.Delegate
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.reports.impl.XdReportAxis
import kotlinx.dnq.toXd

open class ReportAxis : XdDatabaseEntity() {
    override val xdEntity: XdReportAxis get() = entity.toXd()

    private val fieldDelegate: Delegate = jetbrains.gap.resource.metadata.delegate(this) {
        FilterFieldLink(FIELD_PRESENTATION_PROP, PROTO_LINK, BOARD_LINK)
    }
    var field: FilterField by fieldDelegate

    /**
     * The field is copied only when the incoming axis actually provides it. That value goes
     * through find() before it is assigned, so partial updates leave the field unchanged.
     */
    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        if (that is ReportAxis && that.provides(ReportAxis::field)) {
            field = that.field.find()
        }
    }

    companion object {
        /**
         * These names are passed together to FilterFieldLink by fieldDelegate.
         */
        const val FIELD_PRESENTATION_PROP = "predefindFieldPresentation"
        const val PROTO_LINK = "customFieldPrototype"
        const val BOARD_LINK = "board"
    }
}
