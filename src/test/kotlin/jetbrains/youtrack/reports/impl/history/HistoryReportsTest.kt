/*
 * Checks rate and interval reports over the HIS history, posting them through HistoryRest.create
 * and reading groups as rows or as lists per member. Day timestamps are compared as strings of
 * millis at midnight, built by day. Rate reports are checked for their range bounds, their per-day
 * positive and negative counts, and an empty named range. Interval reports are checked for per-day
 * ages and window figures. A renamed State field is checked for its calculation error, and the
 * name is restored afterwards.
 */
package jetbrains.youtrack.reports.impl.history

import jetbrains.youtrack.host.IssueFields
import jetbrains.youtrack.host.millis
import jetbrains.youtrack.reports.TestHost
import jetbrains.youtrack.reports.impl.history.HistoryRest.create
import jetbrains.youtrack.reports.ReportsRest.fixed
import jetbrains.youtrack.reports.ReportsRest.rows
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Rate and interval reports over the HIS issues' history (2026-11-02 .. 11-06). */
class HistoryReportsTest {
    /**
     * The range's last day counts in full: it reads back with day(1) as from and day(8) as to.
     */
    private val week = fixed("2026-11-01", "2026-11-07")
    /**
     * [d] must be 1 to 9, since it is appended after a fixed zero.
     */
    private fun day(d: Int) = millis("2026-11-0$d").toString()

    /**
     * Requests the range bounds and each group's timestamp and counts, and returns only the data
     * node.
     */
    private fun rate(type: String, range: String) = create(type, range, data = "range(from,to),groups(timestamp,positive,negative)")["data"]

    @Test
    fun `rate reports count each day's positive and negative events`() {
        val fix = rate("FixRateReport", week)
        assertEquals(listOf(day(1), day(8)), listOf(fix["range"]["from"].asText(), fix["range"]["to"].asText()))
        // Only days with events get a group, so the first day and day 6 are absent from the fix
        // rate.
        assertEquals(listOf(listOf(day(2), "0", "2"), listOf(day(3), "0", "1"), listOf(day(4), "2", "0"), listOf(day(5), "1", "1")),
                fix["groups"].rows("timestamp", "positive", "negative"))
        // Moving range from the first of the month up to the moment the test runs; here the
        // Resolve rate also has a group on day 6.
        val sinceNov = """{"${'$'}type":"MovingTimeRange","size":${System.currentTimeMillis() - millis("2026-11-01")}}"""
        assertEquals(listOf(listOf(day(2), "0", "2"), listOf(day(3), "0", "1"), listOf(day(4), "2", "0"), listOf(day(5), "1", "1"), listOf(day(6), "0", "1")),
                rate("ResolveRateReport", sinceNov)["groups"].rows("timestamp", "positive", "negative"))
        assertEquals(listOf(listOf(day(6), "1", "1")), rate("VerifyRateReport", week)["groups"].rows("timestamp", "positive", "negative"))
        val yesterday = rate("VerifyRateReport", """{"${'$'}type":"NamedTimeRange","range":{"${'$'}type":"NamedRange","id":"YESTERDAY"}}""")
        // Compared with UTC midnight one day back, computed when this line runs.
        assertEquals(DateTime.now(DateTimeZone.UTC).withTimeAtStartOfDay().minusDays(1).millis, yesterday["range"]["from"].asLong())
        assertEquals(0, yesterday["groups"].size())
    }

    @Test
    fun `interval reports give each day's ages, window figures, closed and open issues`() {
        // windowSize 1 limits the window figures mmx and mvg to one day, and unlike rate reports
        // every day of the week has a group. resolution[2] is the third day, whose avg is (39 + 38
        // + 15) / 3 = 92/3 hours, truncated to whole milliseconds.
        val resolution = create("ResolutionTimeReport", week, ""","windowSize":1""", "groups(timestamp,max,avg,min,mmx,mvg,positive,negative)")["data"]["groups"]
        assertEquals((1..7).map { day(it) }, resolution.map { it["timestamp"].asText() })
        assertEquals(listOf("0", "0", "0", "2", "1", "0", "0"), resolution.map { it["positive"].asText() })
        assertEquals(listOf("0", "2", "3", "1", "1", "2", "2"), resolution.map { it["negative"].asText() })
        // On 11-03 the issues are 39h, 38h and 15h old; only the 15h fit the window of one day.
        assertEquals(listOf(39, 92 / 3.0, 15, 15, 15).map { (it.toDouble() * 3_600_000).toLong().toString() },
                resolution[2].let { g -> listOf("max", "avg", "min", "mmx", "mvg").map { g[it].asText() } })

        // State and its Open value are resolved as hank, and the average age report is limited to
        // that value.
        val (state, open) = TestHost.asUser("hank") { IssueFields.prototype("State").let { it.xdId to IssueFields.bundleElement(it, "Open").xdId } }
        val age = create("AverageAgeReport", week, ""","customField":{"id":"$state"},"values":[{"id":"$open"}]""", "groups(positive,negative)")["data"]["groups"]
        assertEquals(listOf("0", "0", "1", "2", "0", "0", "0"), age.map { it["positive"].asText() })
        assertEquals(listOf("0", "2", "2", "0", "1", "2", "2"), age.map { it["negative"].asText() })
    }

    @Test
    fun `without a State field the rate calculation ends in its calculation error`() {
        // The rename is undone in finally, so a failing assertion does not leave State missing for
        // other tests.
        TestHost.asUser("root") { IssueFields.prototype("State").name = "Status" }
        try {
            val status = create("FixRateReport", week, data = "id")["status"]
            // Only the message prefix is checked.
            assertEquals(listOf("CALCULATION_ERROR", true),
                    listOf(status["error"]["id"].asText(), status["errorMessage"].asText().startsWith("No field of type State found")))
        } finally {
            TestHost.asUser("root") { IssueFields.prototype("Status").name = "State" }
        }
    }
}
