package jetbrains.youtrack.reports

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.youtrack.host.millis
import org.junit.jupiter.api.Assertions.assertEquals

/** Reports made and read through /api/reports. */
object ReportsRest {
    val mapper = ObjectMapper()

    /** POSTs the report [json] as [login], waits for its calculation and answers its id, status and [data] fields. */
    fun create(login: String, json: String, data: String, params: String = ""): JsonNode {
        val (code, body) = TestHost.http("POST", "/api/reports?fields=id", login, json)
        assertEquals(200, code, body)
        return await(mapper.readTree(body)["id"].asText(), login, "id,status(calculationInProgress,error(id),errorMessage),data($data)$params")
    }

    /** Waits as [login] until the report's calculation has ended with data or an error, and answers its [fields] (status and data among them). */
    fun await(id: String, login: String, fields: String): JsonNode = TestHost.await {
        val (c, b) = TestHost.http("GET", "/api/reports/$id?fields=$fields", login)
        assertEquals(200, c, b)
        mapper.readTree(b).takeIf { !it["status"]["calculationInProgress"].asBoolean() && (!it["data"].isNull || !it["status"]["error"].isNull) }
    }

    /** The JSON of a report of [type], named so, with the JSON [members]. */
    fun report(type: String, members: String = "") = """{"${'$'}type":"$type","name":"$type"$members}"""

    fun fixed(from: String, to: String) = """{"${'$'}type":"FixedTimeRange","from":${millis(from)},"to":${millis(to)}}"""

    /** The values at the paths [names] ("a/b") of each element. */
    fun JsonNode.rows(vararg names: String): List<List<String>> = map { row -> names.map { row.at("/$it").asText() } }
}
