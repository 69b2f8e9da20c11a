// Stand-in for the host's saved searches helpers (jetbrains.charisma.smartui.watchFolder): the full query of a search
// in projects, its issues list URL, and query texts in the search language of IParseResult.kt.
package jetbrains.charisma.smartui.watchFolder

import jetbrains.charisma.keyword.FieldValue
import jetbrains.charisma.smartui.parser.search.IParseResult
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.toXd
import webr.framework.url.UrlUtil
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

object SpecialFolders {
    /** The query narrowed to the projects (none: all projects). */
    @JvmStatic
    fun getFullQuery(projects: Iterable<Entity>, query: String?): String =
            andQuery(projects.map { it.toXd<XdProject>().shortName }.takeIf { it.isNotEmpty() }?.let { QueryText.term("project", it) }, query)

    @JvmStatic
    fun getUrl(projects: Iterable<Entity>, query: String?): String = getFullQuery(projects, query).let { q ->
        UrlUtil.getRootURI() + "issues" + if (q.isEmpty()) "" else "?q=" + URLEncoder.encode(q, StandardCharsets.UTF_8).replace("+", "%20")
    }

    @JvmStatic
    fun andQuery(query: String?, other: String?): String = listOfNotNull(query?.trim(), other?.trim()).filter { it.isNotEmpty() }.joinToString(" ")
}

object QueryText {
    fun quote(text: String) = if (text.any { it.isWhitespace() || it == ',' || it == ':' }) "{$text}" else text

    /** `field: a, b` (any of the values). */
    fun term(field: String, values: List<String>) = quote(field) + ": " + values.joinToString(", ") { quote(it) }

    /** The base query and, per set of values, a term for them. */
    fun conjugate(base: IParseResult, values: Map<*, Set<IFieldValue<*>>>): String = SpecialFolders.andQuery(base.inputQuery,
            values.values.filter { it.isNotEmpty() }.joinToString(" ") { set ->
                set.map { it as FieldValue }.let { vs -> term(vs.first().field, vs.map { it.queryText }.distinct()) }
            })
}
