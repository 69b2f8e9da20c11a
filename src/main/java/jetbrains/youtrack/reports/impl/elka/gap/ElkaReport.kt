/*
 * Maps the custom report entity to its REST form and merges incoming changes into it. updateFrom
 * first lets the base report apply its common fields, then handles the time range, series, default
 * group and project groups. Nested settings are resolved by findOrCreate: if the incoming object
 * has an id, it loads the stored record and updates it; otherwise it saves the object as new,
 * optionally through a caller-supplied save such as saveChild. Report data is read from the
 * reports service on each access and wrapped in ElkaReportData.
 */
package jetbrains.youtrack.reports.impl.elka.gap

import jetbrains.charisma.persistent.Project
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.applyCollection
import jetbrains.gap.resource.metadata.LinkMetaData
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.helpers.BidirWrapper
import jetbrains.youtrack.gaprest.db.helpers.bidir_many
import jetbrains.youtrack.gaprest.db.helpers.directed_collection
import jetbrains.youtrack.gaprest.db.helpers.directed_many
import jetbrains.youtrack.gaprest.db.resource.ChildLinkResourceFactory
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.db.util.save
import jetbrains.youtrack.gaprest.db.util.saveChild
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.elka.ElkaReportDataJson
import jetbrains.youtrack.reports.impl.elka.XdElkaReport
import jetbrains.youtrack.reports.impl.gap.Report
import jetbrains.youtrack.reports.impl.gap.ranges.AbstractTimeRange
import jetbrains.youtrack.reports.impl.gap.ranges.TimeRangeLinkDelegate
import jetbrains.youtrack.reports.reportsService
import kotlinx.dnq.toXd

open class ElkaReport : Report<ElkaReportData>() {
    var range: AbstractTimeRange? by nullableDelegate { TimeRangeLinkDelegate<ElkaReport>() }
    var series: Collection<ElkaSeriesSettings> by directed_many(ElkaSeriesSettings::class).by("serieses")
    // The default group is a child link owned by this report
    var defaultGroup: ElkaDefaultGroupSettings? by nullableDelegate {
        BidirWrapper<ElkaReport, ElkaDefaultGroupSettings>(
            ElkaDefaultGroupSettings::class.java,
            ElkaDefaultGroupSettings::report.name,
            LinkMetaData(null, ChildLinkResourceFactory())
        )
    }
    var projectGroups: Collection<ElkaProjectGroupSettings> by bidir_many(ElkaProjectGroupSettings::class, ElkaProjectGroupSettings::report)
    /**
     * Projects are exposed through SortedProjectsIterable rather than as the raw link collection.
     */
    override var projects: Collection<Project> by directed_collection(Project::class) { source, name, type ->
        SortedProjectsIterable<ElkaReport, Project>(source, name, type)
    }
    override val xdEntity get() = entity.toXd<XdElkaReport>()

    override val data: ElkaReportData? get() {
        // A null result from tryGetData yields a null data property, and no wrapper is built.
        return (reportsService.tryGetData(this.entity.toXd<XdReport<*>>()) as ElkaReportDataJson?)?.let {
            ElkaReportData(it)
        }
    }

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)

        apply(that, ElkaReport::range) {
            it.range?.save()
        }

        applyCollection(that, ElkaReport::series) {
            it.series.map { it.findOrCreate() }
        }

        apply(that, ElkaReport::defaultGroup) {
            // A new default group is saved as a child of this report through saveChild, so its
            // report link is set when it is created.
            it.defaultGroup?.findOrCreate {
                it.saveChild(this@ElkaReport, ElkaDefaultGroupSettings::report)
            }
        }

        applyCollection(that, ElkaReport::projectGroups) {
            val result = it.projectGroups.map { group ->
                group.findOrCreate {
                    it.saveChild(this@ElkaReport, ElkaProjectGroupSettings::report)
                }
            }

            // Stored groups absent from the incoming list are deleted; for example, stored A, B, C
            // with incoming A, C deletes B.
            for (deleted in projectGroups) {
                if (!result.contains(deleted)) {
                    deleted.delete()
                }
            }

            return@applyCollection result
        }
    }
}

/**
 * With an id, the stored record is looked up and the incoming proxy's values are copied onto it
 * through updateFrom; without one, the proxy itself is persisted.
 */
fun <T : XdDatabaseEntity> T.findOrCreate(save: ((T) -> T)? = null): T {
    return if (provides(DatabaseEntity::id)) {
        val proxy: DatabaseEntity = this
        (proxy.find() as T).apply {
            updateFrom(proxy as Entity)
        }
    } else {
        if (save == null) this.save() as T else save(this)
    }
}
