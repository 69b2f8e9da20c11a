package jetbrains.youtrack.reports.impl.history

import com.fasterxml.jackson.databind.JsonNode
import jetbrains.youtrack.host.HostData
import jetbrains.youtrack.host.millis
import jetbrains.youtrack.reports.ReportsRest
import jetbrains.youtrack.reports.TestHost

/** Reports of the "history" host data (project HIS), made and read through /api/reports as hank. */
object HistoryRest {
    val his by lazy { TestHost.asUser("hank") { HostData.project("HIS").xdId } }

    fun fixed(from: String, to: String) = """{"${'$'}type":"FixedTimeRange","from":${millis(from)},"to":${millis(to)}}"""

    /** POSTs the report of [type] over HIS with [more] JSON members, waits for its calculation and answers its id, status and [data] fields. */
    fun create(type: String, range: String, more: String = "", data: String, params: String = ""): JsonNode = ReportsRest.create("hank",
            """{"${'$'}type":"$type","name":"$type","projects":[{"id":"$his"}],"range":$range$more}""", data, params)

    fun JsonNode.rows(vararg names: String): List<List<String>> = map { row -> names.map { row[it].asText() } }
}
