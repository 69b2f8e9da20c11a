package jetbrains.youtrack.reports

import jetbrains.charisma.persistence.security.UserGroupMergeHandler
import jetbrains.charisma.plugins.UserMergeHandler
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.InMemoryEntityStore
import jetbrains.youtrack.host.HostData
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import jetbrains.youtrack.reports.impl.XdMovingTimeRange
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.history.rate.XdFixRateReport
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList
import kotlinx.dnq.toXd
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The module's reactions to the host's events (jobs 23-30). */
class HostEventsTest {
    private fun report(name: String, owner: XdUser, vararg projects: XdProject) = XdFixRateReport.new {
        this.name = name
        this.owner = owner
        range = XdMovingTimeRange.new { size = 1000 }
        projects.forEach { this.projects.add(it) }
    }

    private fun reportOf(id: EntityId) = InMemoryEntityStore.entity(id)?.toXd<XdReport<*>>()

    private inline fun <reified T> beans() = TestHost.context.getBeansOfType(T::class.java).values

    @Test
    fun `a removed project leaves its reports and a report of it alone is deleted`() {
        val (both, alone) = TestHost.asUser("root") {
            val gone = XdProject.new { shortName = "GONE"; name = "Gone" }
            val root = HostData.user("root")
            report("both", root, gone, HostData.project("DEMO")).entityId to report("alone", root, gone).entityId
        }
        TestHost.asUser("root") { HostData.project("GONE").delete() }
        TestHost.asUser("root") {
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
            listOf("Tasks", "Solo", "Bugs", "bugs").forEach { report(it, from) }
            report("Unshared", gone)
            report("Shared", gone).visibleTo = g1
            beans<UserMergeHandler>().sortedBy { it.priority() }.forEach {
                it.userMerged(from.entity, into.entity)
                it.userDeleted(gone.entity, into.entity)
            }
            beans<UserGroupMergeHandler>().forEach { it.groupMerged(g1.entity, g2.entity) }
            val names = XdReport.filter { it.owner eq into }.toList().map { it.name }.sorted()
            assertEquals(listOf("Bugs", "Shared", "Solo", "Tasks", "Tasks (mfrom)", "bugs (mfrom)"), names)
            val handler = beans<UserGroupMergeHandler>().single()
            assertFalse(handler.hasUsages(g1.entity))
            assertTrue(handler.hasUsages(g2.entity))
        }
    }
}
