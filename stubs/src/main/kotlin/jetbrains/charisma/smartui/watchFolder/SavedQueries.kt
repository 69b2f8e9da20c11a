// Stand-in for the host's saved searches (jetbrains.charisma.smartui.watchFolder): a name, a query and a custom issue
// order (blob "customOrder": gzipped issue local ids), from the host data. The search term `saved search: <name>`
// matches the issues of that search.
package jetbrains.charisma.smartui.watchFolder

import jetbrains.charisma.smartui.parser.search.IssueSearch
import jetbrains.charisma.smartui.parser.search.ParseResult
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

interface ISavedQueryFieldValue {
    val savedQuery: Entity?
}

class XdSavedQuery(entity: Entity) : XdEntity(entity), ISavedQueryFieldValue {
    companion object : XdNaturalEntityType<XdSavedQuery>("SavedQuery", LegacyStoreContainer) {
        fun named(name: String) = all().asSequence().firstOrNull { it.name.equals(name, ignoreCase = true) }

        /** The names of the saved searches whose query matches the issue. */
        fun of(issue: XdIssue): List<String> = all().asSequence()
                .filter { s -> IssueSearch.issues(ParseResult(s.query, null), null, false).any { it == issue.entity } }.map { it.name }.toList()
    }

    var name by xdRequiredStringProp()
    var query by xdStringProp()

    override val savedQuery: Entity get() = entity
}
