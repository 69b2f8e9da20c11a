// The stand-in host's data: loads users, groups and projects (and, through the other sections, the rest of the
// host's data) from a JSON file into the store.
package jetbrains.youtrack.host

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.exodus.entitystore.InMemoryEntityStore
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.first
import java.io.File

/** One part of the host data file; sections load in [order]. */
interface HostDataSection {
    val order: Int
    fun load(root: JsonNode)
}

object HostData {
    fun load(file: File, sections: Collection<HostDataSection>) {
        val root = ObjectMapper().readTree(file)
        InMemoryEntityStore.transactional {
            (sections + CoreSection).sortedBy { it.order }.forEach { it.load(root) }
        }
    }

    fun project(key: String) = XdProject.filter { it.shortName eq key }.first()
    fun user(login: String) = XdUser.filter { it.login eq login }.first()
    fun group(name: String) = XdUserGroup.filter { it.name eq name }.first()
}

fun JsonNode.text(name: String): String? = get(name)?.takeIf { !it.isNull }?.asText()
fun JsonNode.list(name: String): List<JsonNode> = get(name)?.toList() ?: emptyList()

/** Projects, groups (with their projects and permissions) and users (with their groups). */
object CoreSection : HostDataSection {
    override val order = 0

    override fun load(root: JsonNode) {
        root.list("projects").forEach { p -> XdProject.new { shortName = p.text("key")!!; name = p.text("name") ?: shortName } }
        root.list("groups").forEach { g ->
            XdUserGroup.new {
                name = g.text("name")!!
                allUsers = g.get("allUsers")?.asBoolean() ?: false
                permissions = g.text("permissions")
                g.list("projects").forEach { projects.add(HostData.project(it.asText())) }
            }
        }
        root.list("users").forEach { u ->
            XdUser.new {
                login = u.text("login")!!
                fullName = u.text("fullName") ?: login
                isGuest = u.get("guest")?.asBoolean() ?: false
                timeZoneId = u.text("timeZone")
                u.list("groups").forEach { groups.add(HostData.group(it.asText())) }
            }
        }
    }
}
