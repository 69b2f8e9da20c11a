/*
 * Defines a stored report entity that links to a time range, series settings, a default group and
 * per-project groups, and keeps a chosen project order as a comma-joined string of local ids.
 * orderedProjects turns that string back into projects, keeping only ids still found among
 * readableProjects. safeOrderedProjects falls back to readableProjects when the string is blank or
 * reading it throws. usedCustomFields gathers field prototypes from the queries of every group,
 * and requiresRecalculation also reports changes to the group links.
 */
package jetbrains.youtrack.reports.impl.elka

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.util.asIterable
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.find
import jetbrains.youtrack.reports.impl.RangeReport
import jetbrains.youtrack.reports.impl.XdAbstractTimeRange
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.XdReportEntityType

import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdStringProp
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.toMutableList
import kotlinx.dnq.util.hasChanges

class XdElkaReport(entity: Entity) : XdReport<ElkaReportDataJson>(entity), RangeReport {

    companion object : XdReportEntityType<ElkaReportDataJson, XdElkaReport>("CustomDistributionReport") {

        const val PROJECT_ORDER_SEPARATOR = ","
    }

    var range by xdLink0_1(XdAbstractTimeRange, onDelete = OnDeletePolicy.CASCADE)

    // Local ids of the projects in display order, joined with PROJECT_ORDER_SEPARATOR
    var projectsOrder by xdStringProp()

    val serieses by xdLink0_N(XdElkaSeriesSettings, onTargetDelete = OnDeletePolicy.CLEAR)
    var defaultGroup by xdLink0_1(XdElkaDefaultGroupSettings::report, onDelete = OnDeletePolicy.FAIL, onTargetDelete = OnDeletePolicy.FAIL)
    val projectGroups by xdLink0_N(XdElkaProjectGroupSettings::report, onDelete = OnDeletePolicy.FAIL, onTargetDelete = OnDeletePolicy.FAIL)

    var orderedProjects: Iterable<XdProject>
        get() {
            val projects = readableProjects.asSequence()
            // first() throws when there are no readable projects; its type id is used to build the
            // "typeId-localId" strings passed to find.
            val projectEntityTypeId = projects.first().entityId.typeId
            val storedProjects = projects.map { it.entityId.localId }.toSortedSet()

            // intersect keeps the stored order, so "5,3,9" with readable ids {3,5} yields projects
            // 5 then 3. dropLastWhile makes a null or empty string give no ids, while a
            // non-numeric piece makes toLong throw.
            return (projectsOrder ?: "").split(PROJECT_ORDER_SEPARATOR.toRegex()).dropLastWhile { it.isEmpty() }.map { it.toLong() }.intersect(storedProjects).mapNotNull {
                id -> XdProject.find("${projectEntityTypeId}-${id}")
            }
        }
        set(value) {
            // Projects with local ids 5 and 3 are stored as "5,3".
            projectsOrder = value.map { it.entityId.localId }.joinToString(separator = PROJECT_ORDER_SEPARATOR)
        }

    val safeOrderedProjects: Iterable<XdProject>
        get() = if(!projectsOrder.isNullOrBlank()) {
            // Catches failures from orderedProjects, such as an empty project list or a malformed
            // id.
            try {
                orderedProjects
            } catch (e: Throwable) {
                readableProjects.asIterable()
            }
        } else {
            readableProjects.asIterable()
        }

    override val usedCustomFields: Iterable<XdCustomFieldPrototype>
        get() {
            // Copied into a mutable list so the optional default group can be appended.
            val groups: MutableList<XdElkaGroupSettings> = projectGroups.toMutableList()

            defaultGroup?.let {
                it -> groups.add(it)
            }

            return groups
                .flatMap { it -> it.queries.asIterable() }
                .mapNotNull { it -> it.field.customFieldPrototype }
        }

    /**
     * Changes to the default or project group links in the current transaction also trigger
     * recalculation.
     */
    override fun requiresRecalculation(): Boolean {
        return super.requiresRecalculation() ||
                hasChanges(XdElkaReport::defaultGroup) ||
                hasChanges(XdElkaReport::projectGroups)
    }

    override fun findRange() = range
}
