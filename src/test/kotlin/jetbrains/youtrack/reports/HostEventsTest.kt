/*
 * Tests how the reports module reacts to host events: deleted projects, merged or deleted users
 * and groups, replaced custom field prototypes, locale changes, removed bundle values, edited axes
 * and removed custom field usages. Each test builds its entities inside TestHost.asUser blocks. It
 * then either deletes an entity or calls the host's handler beans, looked up by type in the test
 * context, and checks the stored reports. Where a change must be stored before it is checked, the
 * work is split over several asUser blocks, and entities are reloaded by id.
 */
package jetbrains.youtrack.reports

import jetbrains.charisma.customfields.complex.common.CustomFieldPrototypeReplaceListener
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.persistence.security.UserGroupMergeHandler
import jetbrains.charisma.plugins.UserMergeHandler
import jetbrains.exodus.entitystore.EntityId
import jetbrains.charisma.customfields.persistence.fields.RemoveFieldHandler
import jetbrains.charisma.customfields.persistence.fields.XdState
import jetbrains.charisma.persistence.customfields.CustomField
import jetbrains.charisma.persistence.customfields.CustomFieldUsagesAnalyzer
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.host.IssueFields
import jetbrains.youtrack.reports.impl.XdReportState
import jetbrains.youtrack.reports.impl.distribution.flat.XdFlatDistributionReport
import jetbrains.youtrack.reports.impl.distribution.matrix.XdIssueReportSortOrder
import jetbrains.youtrack.reports.impl.distribution.matrix.XdMatrixReport
import jetbrains.youtrack.reports.impl.distribution.transition.XdEventTransitionReport
import jetbrains.exodus.entitystore.InMemoryEntityStore
import jetbrains.youtrack.api.l10n.ITranslator
import jetbrains.youtrack.host.HostData
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import jetbrains.youtrack.reports.impl.XdMovingTimeRange
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.XdReportAxis
import jetbrains.youtrack.reports.impl.elka.XdElkaAxis
import jetbrains.youtrack.reports.impl.elka.XdElkaDefaultGroupSettings
import jetbrains.youtrack.reports.impl.elka.XdElkaQuerySettings
import jetbrains.youtrack.reports.impl.elka.XdElkaReport
import jetbrains.youtrack.reports.impl.elka.XdElkaSeriesSettings
import jetbrains.youtrack.reports.impl.gantt.XdGanttReport
import jetbrains.youtrack.reports.impl.history.interval.XdAverageAgeReport
import jetbrains.youtrack.reports.impl.history.rate.XdFixRateReport
import jetbrains.youtrack.reports.impl.time.XdTimeReport
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.first
import kotlinx.dnq.query.toList
import kotlinx.dnq.toXd
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.Locale

/** The module's reactions to the host's events. */
class HostEventsTest {
    /**
     * Builds a fix rate report with a moving range, owned by the given user and linked to the
     * given projects. Passing no projects gives a report with none.
     */
    private fun report(name: String, owner: XdUser, vararg projects: XdProject) = XdFixRateReport.new {
        this.name = name
        this.owner = owner
        range = XdMovingTimeRange.new { size = 1000 }
        projects.forEach { this.projects.add(it) }
    }

    /**
     * Creates a custom field prototype. The type is a field type name such as period, enum[1] or
     * state[1], as used in the tests below.
     */
    private fun prototype(name: String, type: String) = XdCustomFieldPrototype.new { this.name = name; typeName = type }

    private val root get() = HostData.user("root")

    /**
     * Null once the entity no longer exists, which is how the tests detect a deleted report.
     */
    private fun reportOf(id: EntityId) = InMemoryEntityStore.entity(id)?.toXd<XdReport<*>>()

    /**
     * Every bean of the given type in the test host context. The tests call all of them, so an
     * added implementation is exercised as well.
     */
    private inline fun <reified T> beans() = TestHost.context.getBeansOfType(T::class.java).values

    @Test
    fun `a removed project leaves its reports and a report of it alone is deleted`() {
        // Only entity ids leave this block. The later blocks reload the reports after the project
        // deletion has run in a block of its own.
        val (both, alone) = TestHost.asUser("root") {
            val gone = XdProject.new { shortName = "GONE"; name = "Gone" }
            val root = HostData.user("root")
            report("both", root, gone, HostData.project("DEMO")).entityId to report("alone", root, gone).entityId
        }
        TestHost.asUser("root") { HostData.project("GONE").delete() }
        TestHost.asUser("root") {
            // The report on both projects keeps only DEMO, and the report whose only project was
            // deleted is removed as well.
            assertEquals(listOf("DEMO"), reportOf(both)!!.projects.toList().map { it.shortName })
            assertNull(reportOf(alone))
        }
    }

    @Test
    fun `merged and deleted users and groups hand their reports over`() {
        TestHost.asUser("root") {
            val from = XdUser.new { login = "mfrom"; fullName = "From" }
            val gone = XdUser.new { login = "mgone"; fullName = "Gone" }
            val into = XdUser.new { login = "minto"; fullName = "Into" }
            val g1 = XdUserGroup.new { name = "mg1" }
            val g2 = XdUserGroup.new { name = "mg2" }
            report("Tasks", into)
            // The merged user owns Tasks, which clashes with a report of minto, and both Bugs and
            // bugs, which differ only in case.
            listOf("Tasks", "Solo", "Bugs", "bugs").forEach { report(it, from) }
            report("Unshared", gone)
            report("Shared", gone).visibleTo = g1
            // Handlers run in priority order. For each handler, merging mfrom into minto comes
            // before deleting mgone in favour of minto.
            beans<UserMergeHandler>().sortedBy { it.priority() }.forEach {
                it.userMerged(from.entity, into.entity)
                it.userDeleted(gone.entity, into.entity)
            }
            beans<UserGroupMergeHandler>().forEach { it.groupMerged(g1.entity, g2.entity) }
            // Unshared, owned by the deleted user, is not handed over. Shared, visible to a group,
            // goes to minto. Names that clash with one minto already holds get the old login
            // appended, so the expected list counts Bugs and bugs as clashing despite their case.
            val names = XdReport.filter { it.owner eq into }.toList().map { it.name }.sorted()
            assertEquals(listOf("Bugs", "Shared", "Solo", "Tasks", "Tasks (mfrom)", "bugs (mfrom)"), names)
            val handler = beans<UserGroupMergeHandler>().single()
            // After the group merge, the report once visible to mg1 points at mg2, so only mg2
            // still counts as used.
            assertFalse(handler.hasUsages(g1.entity))
            assertTrue(handler.hasUsages(g2.entity))
        }
    }

    @Test
    fun `a replaced prototype is followed by axes, Gantt charts, average age and time reports`() = TestHost.asUser("root") {
        val (a, b) = listOf("Old Effort", "New Effort").map { prototype(it, "period") }
        val axis = XdReportAxis.new { customFieldPrototype = a }
        val gantt = XdGanttReport.new { name = "g"; owner = root; estimationField = a; spentTimeField = a }
        val age = XdAverageAgeReport.new { name = "a"; owner = root; range = XdMovingTimeRange.new { size = 1 }; customFieldPrototype = a }
        val time = XdTimeReport.new { name = "t"; owner = root; range = XdMovingTimeRange.new { size = 1 }; groupBy = a }
        // Every replace listener runs once. The assertion then checks that all five links that
        // pointed at the old prototype now point at the new one.
        beans<CustomFieldPrototypeReplaceListener>().forEach { it.replace(a.entity, b.entity) }
        assertEquals(List(5) { b }, listOf(axis.customFieldPrototype, gantt.estimationField, gantt.spentTimeField, age.customFieldPrototype, time.groupBy))
    }

    @Test
    fun `a locale change translates report queries, custom distribution queries and field names, keeping unknown ones`() {
        val ids = TestHost.asUser("root") {
            val series = XdElkaSeriesSettings.new { name = "S" }
            val elka = XdElkaReport.new {
                name = "e"; owner = root; serieses.add(series)
                defaultGroup = XdElkaDefaultGroupSettings.new {
                    queries.add(XdElkaQuerySettings.new { this.series = series; query = "reporter: root"; field = XdElkaAxis.new { predefinedFieldPresentation = "created" } })
                }
            }
            val axis = XdReportAxis.new { predefinedFieldPresentation = "reporter" }
            val stale = XdReportAxis.new { predefinedFieldPresentation = "no such field" }
            // The order of these ids fixes the order of the results in translated: report query,
            // custom distribution query, known axis field, unknown axis field.
            listOf(report("q", root).apply { query = "project: DEMO #Unresolved" }, elka, axis, stale).map { it.entityId }
        }
        // Runs every translator in ordinal order in one block. The four values are then read back
        // in a fresh block, after the translation is stored.
        fun translated(from: Locale, to: Locale) = TestHost.asUser("root") {
            beans<ITranslator>().sortedBy { it.getOrdinal() }.forEach { it.toLocale(from, to) }
        }.let {
            TestHost.asUser("root") {
                val (query, elka, axis, stale) = ids.map { InMemoryEntityStore.entity(it)!! }
                listOf(query.toXd<XdReport<*>>().query, elka.toXd<XdElkaReport>().defaultGroup!!.queries.first().query,
                        axis.toXd<XdReportAxis>().predefinedFieldPresentation, stale.toXd<XdReportAxis>().predefinedFieldPresentation)
            }
        }
        // Field names are translated, both in queries and on axes, while values such as DEMO and
        // root stay. An axis naming an unknown field keeps its text unchanged.
        assertEquals(listOf("Projekt: DEMO #Unresolved", "Ersteller: root", "Ersteller", "no such field"), translated(Locale.ENGLISH, Locale.GERMAN))
        // Translating back to English restores each original text exactly.
        assertEquals(listOf("project: DEMO #Unresolved", "reporter: root", "reporter", "no such field"), translated(Locale.GERMAN, Locale.ENGLISH))
    }

    @Test
    fun `a removed bundle value leaves event transition states and average age values`() = TestHost.asUser("root") {
        val state = IssueFields.prototype("State")
        val open = IssueFields.bundleElement(state, "Open")
        // Doomed is added to the bundle of Open, so the removal below can name that bundle.
        val doomed = XdState.new { name = "Doomed"; bundle = open.bundle; ordinal = 99 }
        val transition = XdEventTransitionReport.new {
            name = "drop"; owner = root; customFieldPrototype = state; sourceStates.add(doomed); sourceStates.add(open); targetStates.add(doomed)
        }
        // deleting an average-age report deletes its field too (onDelete CASCADE): it gets a field of its own
        val age = XdAverageAgeReport.new { name = "drop"; owner = root; customFieldPrototype = prototype("Drop", "state[1]"); values.add(doomed); values.add(open) }
        // Each removal handler gets the value and its bundle. Afterwards Doomed is gone from the
        // transition's source and target states and from the average age values, while Open stays.
        beans<RemoveFieldHandler>().forEach { it.handleFieldRemove(doomed, open.bundle!!) }
        assertEquals(listOf(listOf(open), listOf(), listOf(open)), listOf(transition.sourceStates, transition.targetStates, age.values).map { it.toList() })
        listOf(transition, age, doomed).forEach { it.delete() }
    }

    @Test
    fun `an edited axis flags the matrix, transition and flat reports using it for recalculation`() {
        // Four reports on the project axis: a matrix, a transition and two flat reports. Only the
        // first three have their axis edited later.
        val ids = TestHost.asUser("root") {
            val asc = XdIssueReportSortOrder.COUNT_INDEX_ASC
            listOf(XdMatrixReport.new { name = "axis"; owner = root; xSortOrder = asc; ySortOrder = asc; xReportAxis.predefinedFieldPresentation = "project"; yReportAxis.predefinedFieldPresentation = "project" },
                    XdEventTransitionReport.new {
                        name = "axis"; owner = root; xSortOrder = asc; customFieldPrototype = IssueFields.prototype("State")
                        range = XdMovingTimeRange.new { size = 1 }; xAxis.predefinedFieldPresentation = "project"
                    },
                    XdFlatDistributionReport.new { name = "axis"; owner = root; xSortOrder = asc; xReportAxis!!.predefinedFieldPresentation = "project" },
                    XdFlatDistributionReport.new { name = "axis"; owner = root; xSortOrder = asc; xReportAxis!!.predefinedFieldPresentation = "project" }).map { it.entityId }
        }
        fun reports() = ids.map { reportOf(it)!! }
        // The block yields null until none of the four reports is still calculating. The edit then
        // comes after the initial calculations, and the flag checked below stems from the axis
        // change.
        TestHost.await { TestHost.asUser("root") { reports().none { it.state == XdReportState.CALCULATING }.takeIf { it } } }
        TestHost.asUser("root") {
            // Destructuring takes only the first three reports, so the second flat report keeps
            // its axis and serves as the unchanged case.
            val (m, t, f) = reports()
            listOf((m as XdMatrixReport).yReportAxis, (t as XdEventTransitionReport).xAxis, (f as XdFlatDistributionReport).xReportAxis!!)
                    .forEach { it.predefinedFieldPresentation = "reporter" }
        }
        TestHost.asUser("root") {
            // Only the three reports whose axis was edited need recalculation. All four are
            // deleted afterwards.
            assertEquals(listOf(true, true, true, false), reports().map { it.requiresRecalculation })
            reports().forEach { it.delete() }
        }
    }

    @Test
    fun `custom field usages list the reports using a field and removing a usage deletes its report`() = TestHost.asUser("root") {
        val field = prototype("Usage Kind", "enum[1]")
        // The flat report uses the field through its axis, and the average age report uses it
        // directly. The third report has no link to the field.
        val flat = XdFlatDistributionReport.new { name = "uses"; owner = root; xReportAxis!!.customFieldPrototype = field }
        val age = XdAverageAgeReport.new { name = "uses"; owner = root; customFieldPrototype = field }
        val none = report("uses none", root)
        // The field entity is wrapped as a CustomField resource for the analyzers, and the usages
        // from all analyzers are gathered into one list.
        val usages = beans<CustomFieldUsagesAnalyzer>().flatMap { it.getUsages(XodusDatabase.wrap(CustomField::class, field.entity)) }
        assertEquals(setOf(flat.entity, age.entity), usages.map { (it as CustomFieldReportUsage).report!!.entity }.toSet())
        // Removing a usage deletes the report behind it, so only the unrelated report survives.
        // That report is then deleted by hand, together with the field.
        usages.forEach { it.remove() }
        assertEquals(listOf(true, true, false), listOf(flat, age, none).map { it.isRemoved })
        listOf(none, field).forEach { it.delete() }
    }
}
