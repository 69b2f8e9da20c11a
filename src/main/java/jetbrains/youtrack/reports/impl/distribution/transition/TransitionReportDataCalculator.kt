/*
 * Computes issue sets for transition-style distribution reports from change events on a report's
 * custom field. issuesWithTransition gathers the bundle elements of the field's project instances.
 * It then builds event queries for removals of source elements and additions of target elements,
 * combines them, and limits them to the report's time range and field. Finally it maps the
 * matching events to distinct issues. The base distribution calculator takes these issues along
 * with the report's x axis and sort order.
 */
package jetbrains.youtrack.reports.impl.distribution.transition

import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.LinkEqual
import jetbrains.exodus.query.PropertyRange
import jetbrains.youtrack.event.persistent.AbstractPersistentEventImpl
import jetbrains.youtrack.event.persistent.XdRealEvent
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.reports.ReportCalculationException
import jetbrains.youtrack.reports.impl.PeriodWithoutFuture
import jetbrains.youtrack.reports.impl.XdReportAxis
import jetbrains.youtrack.reports.impl.XdReportEntityType
import jetbrains.youtrack.reports.impl.distribution.AbstractDistributionReportDataCalculator
import jetbrains.youtrack.reports.impl.distribution.ColumnsDataJson
import jetbrains.youtrack.reports.impl.distribution.matrix.XdIssueReportSortOrder
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.flatMapDistinct
import kotlinx.dnq.query.intersect
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.query
import kotlinx.dnq.query.union
import mu.KLogging
import org.springframework.stereotype.Service

@Service("transitionReportDataCalculator")
class TransitionReportDataCalculator() : AbstractDistributionReportDataCalculator<XdAbstractTransitionReport>() {

    companion object : KLogging()

    /**
     * The three report types whose calculations this service handles.
     */
    override val suitableReportTypes: List<XdReportEntityType<ColumnsDataJson, *>> =
            listOf(XdEventTransitionReport.Companion, XdReopenedDistributionReport.Companion, XdVerifiedDistributionReport.Companion)

    /**
     * Supplies the issues that had a matching transition on the report's field within its period.
     */
    override fun getSpecificIssues(report: XdAbstractTransitionReport): XdQuery<XdIssue>? = report.issuesWithTransition()

    override fun getAxis(report: XdAbstractTransitionReport): XdReportAxis? = report.xAxis

    override fun getSortOrder(report: XdAbstractTransitionReport): XdIssueReportSortOrder = report.xSortOrder

    private fun XdAbstractTransitionReport.issuesWithTransition(): XdQuery<XdIssue> {
        // The period is built with the current time, so its bounds come from the report range
        // taken at call time.
        val period = PeriodWithoutFuture(range, System.currentTimeMillis())
        val memberName = customFieldPrototype.id
        val allowed = getAllowedBundleElements(this)
        val sourceBundleElements = getSourceBundleElements(allowed)
        // Removal links identify events where a source value left the field, and addition links
        // identify events where a target value was set.
        val removedLinkName = AbstractPersistentEventImpl.getRemovedLinkName(memberName)
        val sourceTransitionEvents = findTransitionEvents(sourceBundleElements, removedLinkName)
        val targetBundleElements = getTargetBundleElements(allowed)
        val addedLinkName = AbstractPersistentEventImpl.getAddedLinkName(memberName)
        val targetTransitionEvents = findTransitionEvents(targetBundleElements, addedLinkName)
        // Only sides with configured bundle elements restrict the events
        val transitionEvents = when {
            // Intersecting keeps only events that both removed a source element and added a target
            // element, for example a change from one chosen state to another.
            sourceTransitionEvents.isNotEmpty && targetTransitionEvents.isNotEmpty -> sourceTransitionEvents.query intersect targetTransitionEvents.query
            sourceTransitionEvents.isNotEmpty -> sourceTransitionEvents.query
            targetTransitionEvents.isNotEmpty -> targetTransitionEvents.query
            else -> XdRealEvent.all()
        }
        // Events outside the report period are dropped here.
        val transitionEventsInRange = transitionEvents.query(PropertyRange("timestamp", period.from, period.to))
        val issueTargetLink = AbstractPersistentEventImpl.getTargetAssociationName("Issue")
        // Keeps only events whose member is the report's field, since events on other fields can
        // use the same link names.
        val issueQuery = transitionEventsInRange.query(XdRealEvent::memberName eq memberName)
        // Follows each event's issue link and removes duplicates, so an issue with several
        // transitions counts once.
        return issueQuery.flatMapDistinct(issueTargetLink, XdIssue)
    }

    /**
     * isNotEmpty records whether any elements were configured, not whether the query has results.
     */
    private data class XdRealEventQuery(val query: XdQuery<XdRealEvent>, val isNotEmpty: Boolean)

    private fun findTransitionEvents(elements: List<XdField>, linkName: String): XdRealEventQuery {
        /**
         * Unions one link query per element, starting from an empty query, so an empty element
         * list yields an empty query. The flag lets the caller treat that side as unrestricted
         * rather than intersecting away every event.
         */
        val q = elements.fold(XdRealEvent.emptyQuery()) { accumulator, bundleElement ->
            accumulator union XdRealEvent.query(LinkEqual(linkName, bundleElement.entity))
        }
        return XdRealEventQuery(q, elements.isNotEmpty())
    }

    private fun getAllowedBundleElements(report: XdAbstractTransitionReport): XdQuery<XdField> {
        // With no projects selected, every instance of the field prototype is used. Otherwise each
        // selected project must have the field attached, or calculation fails.
        val projectFields: Iterable<Entity> = if (report.projects.isEmpty) {
            report.customFieldPrototype.instances.entityIterable
        } else {
            report.projects.asIterable().map { project ->
                report.customFieldPrototype.getProjectCustomField(project)?.entity ?: throw ReportCalculationException("Field ${report.customFieldPrototype.name} is not attached to the project ${project.shortName}")
            }
        }
        // Bundles are de-duplicated before their children are collected, so elements shared across
        // projects appear once.
        val bundles = projectFields.asQuery(XdBundleProjectCustomField).mapDistinct { it.bundle }
        return bundles.flatMapDistinct { it.children }
    }
}
