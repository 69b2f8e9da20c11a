// The stand-in host's custom fields (prototypes, bundles, per-project fields) and issues with their field values,
// from the host data file.
package jetbrains.youtrack.host

import com.fasterxml.jackson.databind.JsonNode
import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType
import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.complex.state.singleStateFieldType
import jetbrains.charisma.customfields.persistence.CustomFieldType
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.charisma.customfields.persistence.fields.XdState
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.first
import kotlinx.dnq.query.toList
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.springframework.stereotype.Component

/** "2026-01-05" or "2026-01-05T10:00:00Z" (UTC when no zone is given) in epoch ms. */
fun millis(text: String): Long = DateTime(text, DateTimeZone.UTC).millis

/** "1w 2d 3h 30m" in minutes, with 8-hour days and 5-day weeks; a plain number is minutes. */
fun minutes(text: String): Int = text.toIntOrNull() ?: Regex("(\\d+)\\s*([wdhm])").findAll(text).sumOf { m ->
    m.groupValues[1].toInt() * when (m.groupValues[2]) { "w" -> 5 * 8 * 60; "d" -> 8 * 60; "h" -> 60; else -> 1 }
}

object IssueFields {
    fun prototype(name: String) = XdCustomFieldPrototype.findPrototype(name) ?: throw IllegalArgumentException("No field $name")

    fun bundleElement(prototype: XdCustomFieldPrototype, name: String): XdField = prototype.instances.asSequence()
            .mapNotNull { (it as? XdBundleProjectCustomField)?.bundle }.flatMap { it.children.asSequence() }
            .firstOrNull { it.name == name } ?: throw IllegalArgumentException("No value $name of ${prototype.name}")

    /** The store value of one field value given as text (a bundle element or user by name, a date, a period, a number). */
    fun value(prototype: XdCustomFieldPrototype, text: String): Any = when (prototype.type.valueType) {
        "enum", "version", "state" -> bundleElement(prototype, text).entity
        "user" -> HostData.user(text).entity
        "date" -> millis(text)
        "Period" -> minutes(text)
        "int" -> text.toInt()
        "float" -> text.toFloat()
        else -> text
    }

    /** Sets the issue's values of the field; an empty list clears it. */
    fun set(issue: XdIssue, prototype: XdCustomFieldPrototype, values: List<Any>) {
        val name = CustomFieldType.valueName(prototype.entity)
        if (prototype.type.isLink) {
            issue.entity.deleteLinks(name)
            values.forEach { issue.entity.addLink(name, it as Entity) }
        } else {
            val v = values.firstOrNull()
            if (v == null) issue.entity.deleteProperty(name) else issue.entity.setProperty(name, v as Comparable<*>)
        }
    }

    fun texts(node: JsonNode): List<String> = if (node.isArray) node.map { it.asText() } else if (node.isNull) emptyList() else listOf(node.asText())
}

@Component
class IssueDataSection : HostDataSection {
    override val order = 10

    override fun load(root: JsonNode) {
        root.list("fields").forEach { f ->
            val prototype = XdCustomFieldPrototype.new {
                name = f.text("name")!!
                typeName = f.text("type")!!
                nullValueText = f.text("emptyText")
            }
            val bundle = (prototype.type as? BundleCustomFieldType)?.let { type ->
                XdFieldBundle.new { name = prototype.name }.also { b ->
                    f.list("values").forEachIndexed { i, v ->
                        val element = if (type == singleStateFieldType) XdState.new { isResolved = v.get("resolved")?.asBoolean() ?: false } else XdField.new { }
                        element.name = v.text("name") ?: v.asText()
                        element.colorIndex = v.get("color")?.asInt()
                        element.ordinal = i
                        element.bundle = b
                    }
                }
            }
            val projects = f.list("projects").map { HostData.project(it.asText()) }.ifEmpty { XdProject.all().toList() }
            projects.forEach { p ->
                if (bundle != null) XdBundleProjectCustomField.new { project = p; this.prototype = prototype; this.bundle = bundle }
                else XdProjectCustomField.new { project = p; this.prototype = prototype }
            }
        }
        root.list("issues").forEach { i ->
            val issue = XdIssue.new {
                project = HostData.project(i.text("project")!!)
                numberInProject = i.get("number").asInt()
                summary = i.text("summary")
                reporter = i.text("reporter")?.let { HostData.user(it) }
                created = i.text("created")?.let { millis(it) }
                updated = i.text("updated")?.let { millis(it) } ?: created
                resolved = i.text("resolved")?.let { millis(it) }
            }
            i.get("fields")?.fields()?.forEach { (name, value) ->
                val prototype = IssueFields.prototype(name)
                IssueFields.set(issue, prototype, IssueFields.texts(value).map { IssueFields.value(prototype, it) })
            }
        }
    }
}

fun issue(idReadable: String): XdIssue = XdIssue.all().asSequence().first { it.idReadable == idReadable }
