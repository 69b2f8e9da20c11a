/*
 * Concrete group settings for a project, adding a presentation string and a project link to the
 * inherited query list. The report link is a bidirectional wrapper over ElkaReport's
 * projectGroups. updateFrom runs the base query merge, then copies presentation and the project
 * link from the incoming entity.
 */
package jetbrains.youtrack.reports.impl.elka.gap

import jetbrains.charisma.persistent.Project
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.LinkMetaData
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.gaprest.db.helpers.BidirFromManyWrapper
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.resource.ChildLinkResourceFactory
import jetbrains.youtrack.gaprest.db.util.applyLink
import jetbrains.youtrack.reports.impl.elka.XdElkaProjectGroupSettings
import kotlinx.dnq.toXd

open class ElkaProjectGroupSettings: ElkaGroupSettings() {
  override val xdEntity: XdElkaProjectGroupSettings get() = entity.toXd()

  override var report: ElkaReport? by nullableDelegate {
    BidirFromManyWrapper<ElkaProjectGroupSettings, ElkaReport>(ElkaReport::class.java, ElkaReport::projectGroups.name, LinkMetaData(null, ChildLinkResourceFactory()))
  }

  var presentation: String? by string()

  var project: Project? by directed(Project::class)

  override fun updateFrom(that: Entity) {
    // The base merge looks up series through this entity's stored report, and this method never
    // updates report.
    super.updateFrom(that)
    apply(that, ElkaProjectGroupSettings::presentation)
    applyLink(that, ElkaProjectGroupSettings::project)
  }
}
