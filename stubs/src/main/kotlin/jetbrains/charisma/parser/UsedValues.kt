// Stand-in for the host's look-up of the values a query names (jetbrains.charisma.parser.usedValuesUtil).
package jetbrains.charisma.parser

import jetbrains.charisma.smartui.parser.search.IParseResult
import jetbrains.charisma.smartui.watchFolder.XdSavedQuery

object UsedValuesUtil {
    /** The saved searches the query's `saved search:` terms name, in query order. */
    fun getSavedQueries(parseResult: IParseResult): Iterable<XdSavedQuery> =
            parseResult.terms.filter { it.field.equals("saved search", ignoreCase = true) }.mapNotNull { XdSavedQuery.named(it.value) }
}

val usedValuesUtil get() = UsedValuesUtil
