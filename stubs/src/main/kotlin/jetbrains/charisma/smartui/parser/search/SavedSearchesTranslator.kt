// Stand-in for the host's query translation (jetbrains.charisma.smartui.parser.search): the field names of a query
// (`name:`) said in one locale are said in another, by the predefined fields' localized names.
package jetbrains.charisma.smartui.parser.search

import jetbrains.charisma.smartui.keyword.PredefinedFieldAliases
import jetbrains.exodus.entitystore.Entity
import java.util.Locale

open class SavedSearchesTranslator {
    private val term = Regex("""(\{[^}]*}|[^\s:{},]+)(\s*:)""")

    fun translateQuery(query: String?, from: Locale, to: Locale, owner: Entity?): String = term.replace(query.orEmpty()) { m ->
        val name = m.groupValues[1].removeSurrounding("{", "}")
        val field = PredefinedFieldAliases.field(name, from) ?: name.takeIf { PredefinedFieldAliases.names(it, from) == listOf(it) }
        val alias = field?.let { PredefinedFieldAliases.names(it, to).first() } ?: name
        (if (alias.contains(' ')) "{$alias}" else alias) + m.groupValues[2]
    }
}
