package jetbrains.youtrack.reports.impl

import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.InMemoryEntityStore
import jetbrains.youtrack.host.HostData
import jetbrains.youtrack.host.issue
import jetbrains.youtrack.reports.ReportsDataMapper
import jetbrains.youtrack.reports.TestHost
import kotlinx.dnq.XdEntityType

/** What a calculation left in the report: its data, or the error's name and message. */
class Calculated<D>(val data: D?, val error: String?, val message: String?)

/** Makes a report of [type] owned by [login] and waits until the module has calculated it. */
fun <R : XdReport<D>, D> calculate(login: String, type: XdEntityType<R>, init: R.() -> Unit): Calculated<D> {
    val id: EntityId = TestHost.asUser(login) { type.new { name = "Test"; owner = HostData.user(login); init() }.entityId }
    return TestHost.await {
        TestHost.asUser(login) {
            val report = type.wrap(InMemoryEntityStore.entity(id)!!)
            if (report.state == XdReportState.CALCULATING) null
            else Calculated(report.takeIf { it.error == null }?.let { TestHost.context.getBean(ReportsDataMapper::class.java).read(it) }, report.error?.name, report.errorMessage)
        }
    }
}

/** The entity id text of the issue, as report data names issues. */
fun issueId(idReadable: String): String = TestHost.asUser("root") { issue(idReadable).entityId.toString() }
