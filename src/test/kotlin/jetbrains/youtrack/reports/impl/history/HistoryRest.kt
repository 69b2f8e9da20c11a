package jetbrains.youtrack.reports.impl.history

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.youtrack.host.HostData
import jetbrains.youtrack.host.millis
import jetbrains.youtrack.reports.TestHost
import org.junit.jupiter.api.Assertions.assertEquals

/** Reports of the "history" host data (project HIS), made and read through /api/reports as hank. */
object HistoryRest {
    private val mapper = ObjectMapper()
    val his by lazy { TestHost.asUser("hank") { HostData.project("HIS").xdId } }

    fun fixed(from: String, to: String) = """{"${'$'}type":"FixedTimeRange","from":${millis(from)},"to":${millis(to)}}"""

    /** POSTs the report of [type] over HIS with [more] JSON members, waits for its calculation and answers its status and [data] fields. */
    fun create(type: String, range: String, more: String = "", data: String, params: String = ""): JsonNode {
        val (code, body) = TestHost.http("POST", "/api/reports?fields=id", "hank",
                """{"${'$'}type":"$type","name":"$type","projects":[{"id":"$his"}],"range":$range$more}""")
        assertEquals(200, code, body)
        val id = mapper.readTree(body)["id"].asText()
        return TestHost.await {
            val (c, b) = TestHost.http("GET", "/api/reports/$id?fields=status(calculationInProgress,error(id),errorMessage),data($data)$params", "hank")
            assertEquals(200, c, b)
            mapper.readTree(b).takeIf { !it["status"]["calculationInProgress"].asBoolean() && (!it["data"].isNull || !it["status"]["error"].isNull) }
        }
    }

    fun JsonNode.rows(vararg names: String): List<List<String>> = map { row -> names.map { row[it].asText() } }
}
