// Stand-in for the host's search query language: an empty query means all issues of the projects; terms
// `field: value` (value in braces when it has spaces) joined by spaces mean AND; `field: a, b` means any of the values;
// a date value `{2026-01-05 .. 2026-01-11}` means the days from the first to the last; `#Unresolved` and `#Resolved`;
// anything else is a parse error.
package jetbrains.charisma.smartui.parser.search

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.smartui.persistent.Context
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.entitystore.ListEntityIterable
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.readableProjects
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd

class ParseError(private val message: String) {
    fun getMessage(context: Context?): String = message
}

class SearchTerm(val field: String, val value: String, val values: List<String> = listOf(value))

interface IParseResult {
    val inputQuery: String?
    val syntaxErrors: Collection<ParseError>
    val terms: List<SearchTerm>
    val projects: List<Entity>?
    fun getParseErrors(context: Context, user: Entity): Collection<ParseError> = syntaxErrors
    fun getIssues(context: Context, user: Entity): EntityIterable = ListEntityIterable { IssueSearch.issues(this, user, true).iterator() }
}

class ParseResult(override val inputQuery: String?, override val projects: List<Entity>?) : IParseResult {
    override val syntaxErrors = mutableListOf<ParseError>()
    override val terms = mutableListOf<SearchTerm>()

    init {
        val q = inputQuery.orEmpty()
        var i = 0
        fun skipBlanks() { while (i < q.length && q[i].isWhitespace()) i++ }
        fun word(): String {
            if (i < q.length && q[i] == '{') {
                val end = q.indexOf('}', i)
                if (end < 0) { syntaxErrors.add(ParseError("Unclosed { in query: $q")); i = q.length; return "" }
                return q.substring(i + 1, end).also { i = end + 1 }
            }
            val start = i
            while (i < q.length && !q[i].isWhitespace() && q[i] != ':' && q[i] != ',') i++
            return q.substring(start, i)
        }
        fun comma(): Boolean { skipBlanks(); return (i < q.length && q[i] == ',').also { if (it) { i++; skipBlanks() } } }
        skipBlanks()
        while (i < q.length) {
            val name = word()
            skipBlanks()
            // Only #unresolved and #resolved are taken here, and any other # word is an error; in
            // YouTrack a # before a field value, such as #Critical, is a shorthand for a term on
            // that value.
            if (name.startsWith("#") && (i >= q.length || q[i] != ':')) {
                if (name.lowercase() in setOf("#unresolved", "#resolved")) terms.add(SearchTerm("#", name.substring(1).lowercase()))
                else syntaxErrors.add(ParseError("Unknown keyword $name"))
            } else if (i < q.length && q[i] == ':') {
                i++
                skipBlanks()
                // A value with spaces needs braces here: `created: 2026-01-05 .. 2026-01-11` ends
                // the value at 2026-01-05 and then fails on '..' as an unexpected word, whereas
                // YouTrack takes that range without braces.
                val value = word()
                val values = mutableListOf(value)
                while (comma()) values.add(word())
                if (values.any { it.isEmpty() } || IssueSearch.field(name) == null) syntaxErrors.add(ParseError("Unknown field or value in '$name: $value'"))
                else terms.add(SearchTerm(name, value, values))
            } else {
                // A bare word is an error here; in YouTrack it is a text search, and or,
                // parentheses and sort by are also part of the query language.
                syntaxErrors.add(ParseError("Unexpected '$name' in query: $q"))
            }
            skipBlanks()
        }
    }
}

/** Issue fields the query language knows: predefined ones, then custom fields of [customFieldValues]. */
object IssueSearch {
    val predefined: Map<String, (XdIssue) -> List<String>> = mapOf(
            "project" to { i -> listOf(i.project.shortName, i.project.name) },
            "summary" to { i -> listOfNotNull(i.summary) },
            "reporter" to { i -> listOfNotNull(i.reporter?.login) },
            "issue id" to { i -> listOf(i.idReadable) },
            "created" to { i -> listOfNotNull(i.created?.let { day(it) }) },
            "updated" to { i -> listOfNotNull(i.updated?.let { day(it) }) },
            "resolved" to { i -> listOfNotNull(i.resolved?.let { day(it) }) },
            "saved search" to { i -> jetbrains.charisma.smartui.watchFolder.XdSavedQuery.of(i) })

    private fun day(time: Long) = DateTime(time, DateTimeZone.UTC).toString("yyyy-MM-dd")

    /** Values of a custom field of an issue as text: element names, user logins, dates as yyyy-MM-dd, numbers. */
    fun customFieldValues(issue: XdIssue, name: String): List<String>? {
        val prototype = XdCustomFieldPrototype.findPrototype(name) ?: return null
        if (prototype.getProjectCustomField(issue.project) == null) return emptyList()
        return (prototype.getValues(issue) ?: emptyList<Any>()).flatMap { v: Any? ->
            when (v) {
                is XdField -> listOf(v.name)
                is XdUser -> listOf(v.login, v.fullName)
                is Long -> listOf(DateTime(v, DateTimeZone.UTC).toString("yyyy-MM-dd"))
                else -> listOf(v.toString())
            }
        }.ifEmpty { listOf(prototype.nullValueText ?: "No ${prototype.name}") }
    }

    fun field(name: String): String? = name.takeIf { it.lowercase() in predefined || XdCustomFieldPrototype.findPrototype(it) != null }

    fun matches(issue: XdIssue, term: SearchTerm): Boolean = when (term.field) {
        "#" -> (issue.resolved == null) == (term.value == "unresolved")
        else -> (predefined[term.field.lowercase()]?.invoke(issue) ?: customFieldValues(issue, term.field) ?: emptyList())
                .any { v -> term.values.any { t -> t.split(" .. ").let { r -> if (r.size == 2) v >= r[0] && v <= r[1] else v.equals(t, ignoreCase = true) } } }
    }

    /** Issues of the result's projects (all projects when none) matching every term, readable by [user] when [secure]. */
    fun issues(result: IParseResult, user: Entity?, secure: Boolean): Sequence<Entity> {
        val projects = result.projects?.takeIf { it.isNotEmpty() }?.map { it.toXd<XdProject>() }?.toSet()
        val readable = if (secure && user != null) readableProjects(user.toXd<XdUser>()) else null
        return XdIssue.all().asSequence().filter { i ->
            !i.isDraft && (projects == null || i.project in projects) && (readable == null || i.project in readable) &&
                    result.terms.all { matches(i, it) }
        }.map { it.entity }
    }
}
