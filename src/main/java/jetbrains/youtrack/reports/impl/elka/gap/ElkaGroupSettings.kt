/*
 * Abstract group settings for a report whose updateFrom merges an incoming entity's query list
 * into this one. Each incoming query goes through findOrCreate; if it has no series yet and the
 * incoming query names one, it is linked to the report series with that name. Stored queries
 * absent from the merged list are deleted.
 */
package jetbrains.youtrack.reports.impl.elka.gap

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.applyCollection
import jetbrains.youtrack.gaprest.db.helpers.directed_many
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.reports.impl.elka.XdElkaGroupSettings
import kotlinx.dnq.toXd

abstract class ElkaGroupSettings: XdDatabaseEntity() {
  override val xdEntity: XdElkaGroupSettings get() = entity.toXd()

  abstract var report: ElkaReport?

  var queries: Collection<ElkaQuerySettings> by directed_many(ElkaQuerySettings::class)

  override fun updateFrom(that: Entity) {
    super.updateFrom(that)

    applyCollection(that, ElkaGroupSettings::queries) { _ ->
      val newThoseQueries = (that as ElkaGroupSettings).queries.map { thatQuery ->
        thatQuery.findOrCreate().apply {
          // link the query to this report's series that has the given name
          if (series == null && thatQuery.provides(ElkaQuerySettings::series) && thatQuery.series?.provides(ElkaSeriesSettings::name) == true) {
            val thatSeriesName = thatQuery.series?.name
            // The !! throws if this group has no report; if no series matches the name, series
            // stays null.
            series = this@ElkaGroupSettings.report!!.series.find { it.name == thatSeriesName }
          }
        }
      }
      // queries that are no longer present are deleted
      (queries - newThoseQueries).forEach { it.delete() }
      // This merged list is what the lambda hands back to applyCollection for queries.
      newThoseQueries
    }
  }
}
