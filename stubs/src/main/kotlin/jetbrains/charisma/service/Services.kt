// Stand-in for the host's issue services (jetbrains.charisma.service): the custom fields the host predefines by name
// (assignee, state) and the markup renderer.
package jetbrains.charisma.service

import jetbrains.exodus.entitystore.Entity
import java.util.Locale

/** A custom field the host predefines; its prototype is the one of that name. */
class PredefinedCustomField(val name: String) {
    fun getFieldName(locale: Locale): String = name
}

val issueAssignee = PredefinedCustomField("Assignee")
val issueState = PredefinedCustomField("State")

object MarkupRenderFactory {
    fun createBuilder() = MarkupBuilder()
}

val markupRenderFactory get() = MarkupRenderFactory

/** Renders text as HTML: escaped, line breaks kept. */
class MarkupBuilder {
    private var issue: Entity? = null

    fun contextIssue(issue: Entity) = apply { this.issue = issue }

    fun render(text: String?): String? = text?.let {
        "<div class=\"wiki text\">" + it.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("\n", "<br/>") + "</div>"
    }
}
