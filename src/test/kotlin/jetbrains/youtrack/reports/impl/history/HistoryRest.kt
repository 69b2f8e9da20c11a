package jetbrains.youtrack.reports.impl.history

import com.fasterxml.jackson.databind.JsonNode
import jetbrains.youtrack.host.HostData
import jetbrains.youtrack.reports.ReportsRest
import jetbrains.youtrack.reports.TestHost

/** Reports of the "history" host data (project HIS), made and read through /api/reports as hank. */
object HistoryRest {
    val his by lazy { TestHost.asUser("hank") { HostData.project("HIS").xdId } }

    /** POSTs the report of [type] over HIS with [more] JSON members, waits for its calculation and answers its id, status and [data] fields. */
    fun create(type: String, range: String, more: String = "", data: String, params: String = ""): JsonNode = ReportsRest.create("hank",
            """{"${'$'}type":"$type","name":"$type","projects":[{"id":"$his"}],"range":$range$more}""", data, params)
}
