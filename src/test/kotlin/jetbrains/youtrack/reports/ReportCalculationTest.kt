/*
 * Checks the background calculation from start to finish. A flat per-project report is created in
 * a root transaction, and the test keeps only its id. Fresh transactions then poll that id until
 * the state leaves CALCULATING. After that, the state must be READY and the reports service must
 * answer data for the report.
 */
package jetbrains.youtrack.reports

import jetbrains.youtrack.host.HostData
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.XdReportState
import jetbrains.youtrack.reports.impl.distribution.flat.XdIssuesPerProjectReport
import kotlinx.dnq.query.asSequence
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test

/** A report made through the start's wiring is scheduled on flush, calculated on a worker thread and ends READY. */
class ReportCalculationTest {
    /**
     * Each poll is a new transaction, so it sees what the worker thread flushed. It answers null
     * while the report is CALCULATING, so TestHost.await polls every 50 ms for up to ten seconds.
     */
    private fun awaitDone(id: String): XdReport<*> = TestHost.await {
        TestHost.asUser("root") { XdReport.all().asSequence().first { it.xdId == id }.takeIf { it.state != XdReportState.CALCULATING } }
    }

    @Test
    fun `a new report is calculated in the background and ends READY with data`() {
        val id = TestHost.asUser("root") {
            XdIssuesPerProjectReport.new {
                name = "Per project"
                owner = HostData.user("root")
            }.xdId
        }
        val report = awaitDone(id)
        TestHost.asUser("root") {
            assertEquals(XdReportState.READY, report.state, "${report.error?.name}: ${report.errorMessage}")
            assertNotNull(reportsService.tryGetData(report))
        }
    }
}
