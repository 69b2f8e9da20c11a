// Stand-in for the host's search services (jetbrains.charisma.parser): parsing, issue requests, and date fields.
package jetbrains.charisma.parser

import jetbrains.charisma.smartui.parser.date.DatePeriod
import jetbrains.charisma.smartui.parser.search.IParseResult
import jetbrains.charisma.smartui.parser.search.IssueSearch
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.exodus.entitystore.Entity

class RequestBuilder(private val parseResult: IParseResult) {
    private var me: Entity? = null
    private var secure = false
    private var sorted = false

    fun me(user: Entity) = apply { me = user }
    fun secure() = apply { secure = true }
    fun sort() = apply { sorted = true }
    fun issues(): Iterable<Entity> = IssueSearch.issues(parseResult, me, secure).toList()
            .let { l -> if (sorted) l.sortedBy { it.id } else l }
}

object RequestBuilderFactory {
    fun newRequestBuilder(parseResult: IParseResult, context: Context) = RequestBuilder(parseResult)
}

val requestBuilderFactory get() = RequestBuilderFactory

object ParseResultUtil {
    fun canBeSortedByRelevance(user: Entity, parseResult: IParseResult, x: Any?): Boolean = false

    /** The base query and a term per set of values (see QueryText). */
    fun conjugate(base: IParseResult, values: Map<*, Set<jetbrains.youtrack.api.parser.IFieldValue<*>>>): String =
            jetbrains.charisma.smartui.watchFolder.QueryText.conjugate(base, values)
}

val parseResultUtil get() = ParseResultUtil

/** Named date ranges: the entity's stored bounds. */
object DateFieldService {
    fun findDatePeriod(namedRange: Entity): DatePeriod? = jetbrains.youtrack.persistent.namedRangePeriod(namedRange)
}

fun getDateFieldService() = DateFieldService
