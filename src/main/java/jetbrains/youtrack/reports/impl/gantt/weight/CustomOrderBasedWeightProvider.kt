/*
 * Maps issue ids to their place in a custom order, read lazily from the gzipped "customOrder" blob
 * of the first saved query found in the report query; the base class then turns these positions
 * into task weights.
 */
package jetbrains.youtrack.reports.impl.gantt.weight

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.charisma.misc.EntityIdsSerializer
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.reports.impl.gantt.XdGanttReport
import java.util.HashMap
import java.util.zip.GZIPInputStream

class CustomOrderBasedWeightProvider(report: XdGanttReport) : OrderBasedWeightProvider<XdIssue, XdUser>() {
    override val customOrder: Map<Long, Int> by lazy {
        val result: Entity? = extractFirstSavedQueryNodeFromQuery(report.query, report.owner, report.projects)
        if (result != null) {
            val map = HashMap<Long, Int>()
            // A missing blob leaves the stream null, so the first read yields -1 and the map stays
            // empty.
            val stream = PrimitiveAssociationSemantics.getBlob(result, "customOrder")?.let { GZIPInputStream(it) }
            var order = 0
            try {
                // ids are read from the gzipped blob one by one until -1 marks the end
                var id = stream?.let { EntityIdsSerializer.deserializeId(stream) } ?: -1L
                while (id != -1L) {
                    // Positions start at 1: ids 7, 3, -1 give {7=1, 3=2}; a repeated id keeps its
                    // later position.
                    map[id] = ++order
                    id = EntityIdsSerializer.deserializeId(stream)
                }
            } finally {
                // Closing the gzip stream closes the blob stream under it.
                stream?.close()
            }
            map
        } else {
            emptyMap<Long, Int>()
        }
    }
}
