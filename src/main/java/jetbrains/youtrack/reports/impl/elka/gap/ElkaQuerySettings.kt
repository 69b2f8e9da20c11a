/*
 * Exposes a query-settings database entity as a REST resource holding a query string, an optional
 * series link and an optional child axis, and copies incoming values onto it in updateFrom. The
 * query is copied directly and the axis is resolved through findOrCreate. The series link is
 * applied only when the incoming object provides a series that carries an id, so an incoming null
 * series leaves the link as it is.
 */
package jetbrains.youtrack.reports.impl.elka.gap

import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.gaprest.db.helpers.child_wrapper
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.gaprest.db.util.applyLink
import jetbrains.youtrack.reports.impl.elka.XdElkaAxis
import jetbrains.youtrack.reports.impl.elka.XdElkaQuerySettings
import jetbrains.youtrack.reports.impl.elka.XdElkaSeriesSettings
import kotlinx.dnq.toXd

open class ElkaQuerySettings : XdDatabaseEntity() {
    override val xdEntity
        get() = entity.toXd<XdElkaQuerySettings>()

    var series: ElkaSeriesSettings? by directed<XdElkaQuerySettings, XdElkaSeriesSettings, ElkaSeriesSettings>()

    var query: String? by string()

    var axis: ElkaAxis? by nullableDelegate { child_wrapper<XdElkaQuerySettings, XdElkaAxis, ElkaAxis>(ElkaAxis::settings) }.by("field")

    override fun updateFrom(that: jetbrains.gap.resource.Entity) {
        super.updateFrom(that)
        that as ElkaQuerySettings
        apply(that, ElkaQuerySettings::query)
        apply(that, ElkaQuerySettings::axis) { it.axis?.findOrCreate() }
        if (that.provides(ElkaQuerySettings::series)) {
            val series = that.series
            // A series sent without an id is skipped here rather than created, unlike the axis.
            if (series != null && series.provides(ElkaSeriesSettings::id)) {
                applyLink(that, ElkaQuerySettings::series)
            }
        }
    }
}
