/*
 * Wraps a stored series-settings record as a REST entity, with name, color and bar id each read
 * and written through a metadata delegate. updateFrom first runs the base update, then copies
 * name, barId and color from the incoming entity.
 */
package jetbrains.youtrack.reports.impl.elka.gap

import jetbrains.charisma.persistence.customfields.FieldColorDelegate
import jetbrains.charisma.persistence.customfields.FieldStyle
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.integer
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.reports.impl.elka.XdElkaSeriesSettings
import kotlinx.dnq.toXd

open class ElkaSeriesSettings : XdDatabaseEntity() {
    private val nameDelegate = string()
    private val colorDelegate = delegate { FieldColorDelegate<ElkaSeriesSettings>("color") }
    // stored under the "bar" property
    private val barIdDelegate = integer().by("bar")

    /**
     * The as cast throws ClassCastException if the underlying entity converts to a different type.
     */
    override val xdEntity get() = entity.toXd() as XdElkaSeriesSettings

    var name: String? by nameDelegate
    var color: FieldStyle by colorDelegate
    var barId: Int by barIdDelegate

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        apply(that, ElkaSeriesSettings::name)
        apply(that, ElkaSeriesSettings::barId)
        // Color is the only field with a follow-up block, which calls save on the color after it
        // is applied.
        apply(that, ElkaSeriesSettings::color) { it.color.save() }
    }
}
