/*
 * Resource for a time report: it wraps the stored XdTimeReport, builds its data view through the
 * reports service, and copies grouping, authors and work types from an incoming resource. The
 * grouping is not a separate entity. Both grouping kinds wrap the report entity itself, and which
 * kind is returned depends on which of its links and property are set.
 */
package jetbrains.youtrack.reports.impl.time.gap

import jetbrains.charisma.main.ChildResourceFactory
import jetbrains.charisma.persistence.user.User
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.applyCollection
import jetbrains.gap.resource.metadata.LinkDelegate
import jetbrains.gap.resource.metadata.LinkMetaData
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.directed_many
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.reports.impl.history.gap.AbstractHistoryReport
import jetbrains.youtrack.reports.impl.time.XdTimeReport
import jetbrains.youtrack.reports.impl.time.timeReportService
import jetbrains.youtrack.reports.reportsService
import jetbrains.youtrack.timetracking.gaprest.WorkItemType

import kotlinx.dnq.toXd

import kotlin.reflect.KProperty

class TimeReport : AbstractHistoryReport<TimeReportData>() {
    override val xdEntity: XdTimeReport
        get() = entity.toXd()

    /**
     * Null while the reports service has no data for this report; otherwise the time report
     * service turns the raw data into a view.
     */
    override val data: TimeReportData? get() =
            reportsService.tryGetData(xdEntity)
                    ?.let { TimeReportData(timeReportService.newDataView(xdEntity, it)) }

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        apply(that, TimeReport::grouping)
        // Incoming authors and work types are looked up as stored records before they are
        // assigned.
        applyCollection(that, TimeReport::authors) { it.authors.map { author -> User.find(author) } }
        applyCollection(that, TimeReport::workTypes) { it.workTypes.map { type -> type.find() } }
    }

    companion object {
        const val GROUP_BY = "groupBy"
        const val GROUP_BY_PRESENTATION = "groupByPresentation"
        const val ANOTHER_GROUP_BY = "anotherGroupBy"
    }

    // A field-based grouping is stored in the groupBy link and groupByPresentation property,
    // a work item based one in the anotherGroupBy link of the report entity itself
    var grouping: TimeReportGrouping? by nullableDelegate {
        object : LinkDelegate<TimeReport, TimeReportGrouping>(LinkMetaData(resourceFactory = ChildResourceFactory())) {
            override fun getValue(thisRef: TimeReport, property: KProperty<*>): TimeReportGrouping? {
                val report = thisRef.entity
                // For example, a report with only an anotherGroupBy link yields a work item based
                // grouping, and a report with none of the three yields null.
                if (report.getLink(GROUP_BY) == null && report.getProperty(GROUP_BY_PRESENTATION) == null) {
                    if (report.getLink(ANOTHER_GROUP_BY) != null) {
                        return XodusDatabase.wrap(WorkItemBasedGrouping::class.java, report)
                    }
                    return null
                }
                // Either the groupBy link or the groupByPresentation property alone is enough to
                // choose field-based grouping.
                return XodusDatabase.wrap(FieldBasedGrouping::class.java, report)
            }

            override fun setValue(thisRef: TimeReport, property: KProperty<*>, value: TimeReportGrouping?) {
                val report = thisRef.entity
                // All three storage slots are cleared first, so a grouping of the other kind is
                // not left behind; a null value, or any other subtype, leaves the report
                // ungrouped.
                report.deleteLinks(GROUP_BY)
                report.deleteLinks(ANOTHER_GROUP_BY)
                report.deleteProperty(GROUP_BY_PRESENTATION)
                when (value) {
                    is FieldBasedGrouping ->
                        XodusDatabase.wrap(FieldBasedGrouping::class.java, report).updateFrom(value)
                    is WorkItemBasedGrouping ->
                        XodusDatabase.wrap(WorkItemBasedGrouping::class.java, report).updateFrom(value)
                }
            }
        }
    }
    var authors: Collection<User> by directed_many(User::class)
    var workTypes: Collection<WorkItemType> by directed_many(WorkItemType::class)
}
