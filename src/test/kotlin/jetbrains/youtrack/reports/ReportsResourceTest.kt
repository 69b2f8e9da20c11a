/*
 * Drives /api/reports over real HTTP as different users and checks the answers against the stored
 * entities. Reports are made through create, which POSTs JSON, and read through view or await,
 * which poll until the calculation ends with data or an error. A few steps reach past REST with
 * report, editing the entity in its own flushed transaction. Each test deletes its reports in
 * finally, so names such as "api list" never pile up between tests sharing the one host.
 */
package jetbrains.youtrack.reports

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.youtrack.host.HostData
import jetbrains.youtrack.host.IssueFields
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.XdReportPin
import jetbrains.youtrack.reports.impl.history.interval.XdAverageAgeReport
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** /api/reports as a user runs it, over the host data (alice and bob: developers, carol: no permission). */
class ReportsResourceTest {
    private val json = ObjectMapper()
    /**
     * The fields await needs: ReportsRest.await stops polling only once calculationInProgress is
     * false and data or status.error is non-null.
     */
    private val done = "status(calculationInProgress,progress,error(id),errorMessage,wikifiedErrorMessage,lastCalculated,outdated),data(total)"

    /**
     * The body serves as the assertion message. Any answer other than 200, such as 204, 400 or
     * 403, gives a null node, so callers expecting those codes have nothing to read.
     */
    private fun call(method: String, path: String, login: String = "alice", body: String? = null, code: Int = 200): JsonNode {
        val (c, b) = TestHost.http(method, path, login, body)
        assertEquals(code, c, b)
        return if (c != 200) json.nullNode() else json.readTree(b)
    }

    /**
     * The `$type` key is written as `${'$'}type` inside the raw string. The text of more is
     * spliced in after the name as is, so it must begin with a comma, for example ,"query":"!!!".
     */
    private fun create(name: String, more: String = "", type: String = "IssuePerProjectReport", login: String = "alice") =
            call("POST", "/api/reports?fields=id", login, """{"${'$'}type":"$type","name":"$name"$more}""")["id"].asText()

    private fun group(name: String) = TestHost.asUser("root") { HostData.group(name).xdId }
    private fun view(id: String, fields: String, login: String = "alice") = call("GET", "/api/reports/$id?fields=$fields", login)
    private fun await(id: String) = ReportsRest.await(id, "alice", done)
    private fun delete(id: String, login: String = "alice") = call("DELETE", "/api/reports/$id", login, code = 204)
    /**
     * Edits made in block are flushed when the transaction ends. This lets a test set members that
     * the REST API does not take, such as hidden.
     */
    private fun <T> report(id: String, block: XdReport<*>.() -> T) = TestHost.asUser("alice") { XodusDatabase.entityById(id)!!.toXd<XdReport<*>>().block() }
    /**
     * Takes only reports whose name contains "api list" and strips that prefix. For example, "api
     * list own" compares as "own".
     */
    private fun names(query: String, login: String = "alice") =
            call("GET", "/api/reports?name=api%20list&fields=name$query", login).map { it["name"].asText().removePrefix("api list ") }.toSet()

    @Test
    fun `the list holds what the user may see, narrowed by its filters`() {
        // Alice's reports are: own, visible only to her; all, for All Users and of another type;
        // dev, for developers; and hidden, for All Users but flagged hidden below.
        val ids = listOf(create("api list own"), create("api list all", ""","visibleTo":{"id":"${group("All Users")}"}""", "IssuePerAssigneeReport"),
                create("api list dev", ""","visibleTo":{"id":"${group("developers")}"}"""), create("api list hidden", ""","visibleTo":{"id":"${group("All Users")}"}"""))
        val bobs = create("api list bob", ""","visibleTo":{"id":"${group("developers")}"}""", login = "bob")
        try {
            // hidden is set on the entity directly; the asserts below show such a report drops out
            // of every list.
            report(ids[3]) { hidden = true }
            // Unpinning dev as alice removes it only from alice's pinned=true list.
            call("POST", "/api/reports/${ids[2]}", body = """{"pinned":false}""")
            assertEquals(setOf("own", "all", "dev", "bob"), names(""))
            assertEquals(setOf("all", "dev", "bob"), names("", "bob"))
            // carol is in neither developers nor the owners, so only the All Users report remains
            // for her.
            assertEquals(setOf("all"), names("", "carol"))
            // owned=true keeps alice's three visible reports and drops bob's, although alice may
            // see it.
            assertEquals(setOf("own", "all", "dev"), names("&owned=true"))
            assertEquals(setOf("own", "all"), names("&pinned=true"))
            assertEquals(setOf("all"), names("&types=IssuePerAssigneeReport"))
        } finally {
            // Every report is deleted by its owner, the hidden one included, even when an
            // assertion failed.
            ids.forEach { delete(it) }
            delete(bobs, "bob")
        }
    }

    @Test
    fun `a new report is owned by its creator and calculated, one with a bad query ends in its error`() {
        // the workers wait, so the new report is seen before its calculation
        val release = TestHost.holdWorkers()
        // holdWorkers queued one blocking job per report thread, so the new report cannot start
        // calculating before this POST answers.
        val created = try {
            call("POST", "/api/reports?fields=id,owner(login),own,pinned,status(calculationInProgress)", body = """{"${'$'}type":"IssuePerProjectReport","name":"api create"}""")
        } finally {
            // The test is the barrier's last party, so this frees every worker. It sits in finally
            // because the workers must be released even if the POST fails; otherwise later
            // calculations in the shared host would never run.
            release.await()
        }
        val id = created["id"].asText()
        val bad = create("api bad query", ""","query":"!!!"""")
        try {
            // The creator owns the new report, sees it as own, has it pinned, and sees its
            // calculation still in progress.
            assertEquals(listOf("alice", "true", "true", "true"), listOf(created["owner"]["login"], created["own"], created["pinned"], created["status"]["calculationInProgress"]).map { it.asText() })
            val status = await(id)
            // Once finished, the report has 11 issues in total and progress -1, lastCalculated is
            // a number, and the report is not outdated.
            assertEquals(listOf(11, -1, true, false), status.let { listOf(it["data"]["total"].asInt(), it["status"]["progress"].asInt(),
                    it["status"]["lastCalculated"].isNumber, it["status"]["outdated"].asBoolean()) }, status.toString())
            // A query that does not parse ends the calculation with INCORRECT_QUERY and non-empty
            // plain and wikified messages.
            val error = await(bad)["status"]
            assertEquals("INCORRECT_QUERY", error["error"]["id"].asText())
            assertTrue(error["errorMessage"].asText().isNotEmpty() && error["wikifiedErrorMessage"].asText().isNotEmpty(), error.toString())
        } finally {
            delete(id)
            delete(bad)
        }
        // carol lacks the permission to create reports, so the answer is 403. The next request
        // fails with 400 because of the slash in the name.
        call("POST", "/api/reports", "carol", """{"${'$'}type":"IssuePerProjectReport","name":"api carol"}""", 403)
        call("POST", "/api/reports", "alice", """{"${'$'}type":"IssuePerProjectReport","name":"api a/b"}""", 400)
        // a value the model requires is checked when the change is flushed: nothing is stored
        val (code, body) = TestHost.http("POST", "/api/reports", "alice", """{"${'$'}type":"MatrixReport","name":"api unsorted","xaxis":{"field":{"id":"project"}},"yaxis":{"field":{"id":"project"}}}""")
        // The regex accepts either xSortOrder or ySortOrder, so the test does not depend on which
        // required link the flush reports.
        assertTrue(code == 400 && Regex("Required link [xy]SortOrder of IssueReport is empty").containsMatchIn(body), "$code $body")
        // No report with that name exists, which shows the failed flush stored nothing.
        assertEquals(0, call("GET", "/api/reports?name=api%20unsorted&fields=id").size())
        // The report deleted in finally above is gone.
        call("GET", "/api/reports/$id?fields=id", code = 404)
    }

    @Test
    fun `the owner edits, a reader may not, and a query change is calculated on the next read`() {
        val id = create("api edit", ""","visibleTo":{"id":"${group("developers")}"}""")
        try {
            // With no query, the report covers all 11 issues.
            assertEquals(11, await(id)["data"]["total"].asInt())
            // bob may read the report through developers, but editing it is forbidden.
            call("POST", "/api/reports/$id", "bob", """{"name":"api bob's"}""", 403)
            call("POST", "/api/reports/$id", body = """{"query":"Type: Bug"}""")
            // The query change only marks the report. The GET polls in await trigger the
            // recalculation that narrows the total to 4.
            assertTrue(report(id) { requiresRecalculation })
            assertEquals(4, await(id)["data"]["total"].asInt())
            assertEquals("api edit", view(id, "name", "bob")["name"].asText())
        } finally {
            delete(id)
        }
    }

    @Test
    fun `a recalculation is asked for through the status and a pin is the user's own`() {
        val id = create("api pin", ""","visibleTo":{"id":"${group("developers")}"}""")
        try {
            val first = await(id)["status"]["lastCalculated"].asLong()
            call("GET", "/api/reports/$id?fields=id", "carol", code = 403)
            // lastCalculated has millisecond resolution; the pause makes the next value strictly
            // larger than first.
            Thread.sleep(5)
            // Setting calculationInProgress to true in the status asks for a new calculation.
            call("POST", "/api/reports/$id", body = """{"status":{"calculationInProgress":true}}""")
            assertTrue(await(id)["status"]["lastCalculated"].asLong() > first)
            call("POST", "/api/reports/$id", body = """{"pinned":false}""")
            // Pins belong to each user: alice's change never touches bob's flag, which stays false
            // because bob never pinned the report.
            assertEquals(listOf(false, false), listOf(view(id, "pinned")["pinned"].asBoolean(), view(id, "pinned", "bob")["pinned"].asBoolean()))
            call("POST", "/api/reports/$id", body = """{"pinned":true}""")
            assertEquals(listOf(true, false), listOf(view(id, "pinned")["pinned"].asBoolean(), view(id, "pinned", "bob")["pinned"].asBoolean()))
        } finally {
            delete(id)
        }
    }

    @Test
    fun `a deleted report takes what it owns and leaves the host entities it links to`() {
        val (state, open) = TestHost.asUser("alice") { IssueFields.prototype("State").let { it.xdId to IssueFields.bundleElement(it, "Open").xdId } }
        val demo = TestHost.asUser("alice") { HostData.project("DEMO").xdId }
        val age = create("api age", ""","projects":[{"id":"$demo"}],"range":{"${'$'}type":"MovingTimeRange","size":604800000},"customField":{"id":"$state"},"values":[{"id":"$open"}]""", "AverageAgeReport")
        await(age)
        call("POST", "/api/reports/$age", body = """{"pinned":true}""")
        // The report owns exactly two entities: its moving time range and alice's pin.
        val owned = report(age) { listOf((this as XdAverageAgeReport).range.xdId) } +
                TestHost.asUser("alice") { XdReportPin.all().asSequence().filter { it.report.xdId == age }.map { it.xdId }.toList() }
        val host = report(age) { listOf(state, open, demo, owner.xdId) }
        // The count guards the check below from passing on an empty list.
        assertEquals(2, owned.size)
        delete(age)
        TestHost.asUser("alice") {
            // Deleting the report removes it, its range and its pin.
            assertEquals(listOf<String>(), (owned + age).filter { XodusDatabase.entityById(it) != null })
            // The linked field, its Open value, the DEMO project and the owner all survive.
            assertEquals(host, host.filter { XodusDatabase.entityById(it) != null })
        }
    }
}
