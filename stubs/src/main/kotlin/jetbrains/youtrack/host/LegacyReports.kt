// Stand-in for the stored data an older version of the host left: entities of report types and axes that the
// module's refactorings migrate at the start (host data key "legacyReports"). Stored data is in the store before
// the start, so the entity model's flush (beforeFlush, required values, listeners) never saw it: it is written at the
// start, before the refactorings, with the model's store hooks detached.
package jetbrains.youtrack.host

import com.fasterxml.jackson.databind.JsonNode
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.InMemoryEntityStore
import jetbrains.exodus.entitystore.StoreHooks
import jetbrains.youtrack.agile.XdBoard
import kotlinx.dnq.XdModel
import kotlinx.dnq.enum_.XdEnumEntityType
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.first
import org.springframework.stereotype.Component

@Component
class LegacyReportsSection : HostDataSection, HostStartStep {
    override val order = 5
    private var data: List<JsonNode> = emptyList()

    override fun load(root: JsonNode) { data = root.list("legacyReports") }

    /** Targets: user:LOGIN, field:NAME, board:NAME, enum:TYPE.CONST, ref:KEY (an entity listed before). */
    override fun run() {
        val hooks = InMemoryEntityStore.hooks
        InMemoryEntityStore.hooks = object : StoreHooks {}
        try {
            InMemoryEntityStore.transactional { tx ->
                val made = HashMap<String, Entity>()
                data.forEach { e ->
                    val entity = tx.newEntity(e.text("type")!!)
                    e.text("key")?.let { made[it] = entity }
                    e.get("props")?.fields()?.forEach { (k, v) -> entity.setProperty(k, if (v.isInt) v.asInt() else v.asText()) }
                    e.get("blobs")?.fields()?.forEach { (k, v) -> entity.setBlobString(k, v.asText()) }
                    e.get("links")?.fields()?.forEach { (k, v) ->
                        val (kind, name) = v.asText().split(':', limit = 2)
                        entity.setLink(k, when (kind) {
                            "user" -> HostData.user(name).entity
                            "field" -> XdCustomFieldPrototype.findPrototype(name)!!.entity
                            "board" -> XdBoard.filter { it.name eq name }.first().entity
                            "enum" -> name.split('.').let { (t, c) -> (XdModel[t]!!.entityType as XdEnumEntityType<*>).get(c).entity }
                            else -> made[name]!!
                        })
                    }
                }
            }
        } finally {
            InMemoryEntityStore.hooks = hooks
        }
    }
}
