/*
 * Group settings that serve as a report's default group, backed by an XdElkaDefaultGroupSettings
 * entity.
 */
package jetbrains.youtrack.reports.impl.elka.gap

import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.metadata.LinkMetaData
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.youtrack.gaprest.db.helpers.BidirWrapper
import jetbrains.youtrack.gaprest.db.resource.ChildLinkResourceFactory
import jetbrains.youtrack.reports.impl.elka.XdElkaDefaultGroupSettings
import kotlinx.dnq.toXd

open class ElkaDefaultGroupSettings : ElkaGroupSettings() {
    override val xdEntity: XdElkaDefaultGroupSettings get() {
        // The cast throws ClassCastException for any other entity kind.
        return (entity as Entity).toXd() as XdElkaDefaultGroupSettings
    }

    /**
     * The link to the owning report is kept two-way through ElkaReport's defaultGroup property.
     * Using the property reference's name keeps it in step if that property is renamed, and the
     * child-link factory marks these settings as owned by the report.
     */
    override var report: ElkaReport? by nullableDelegate(
        this,
        wrapper = {
            BidirWrapper<ElkaDefaultGroupSettings, ElkaReport>(
                ElkaReport::class.java,
                ElkaReport::defaultGroup.name,
                LinkMetaData(null, ChildLinkResourceFactory())
            )
        }
    )
}
