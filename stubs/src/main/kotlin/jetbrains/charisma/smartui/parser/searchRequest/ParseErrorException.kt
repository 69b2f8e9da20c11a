// Stand-in for the host's search parse failure.
package jetbrains.charisma.smartui.parser.searchRequest

import jetbrains.charisma.smartui.parser.search.ParseError
import jetbrains.youtrack.api.parser.IContext

class ParseErrorException(val errors: List<ParseError>, val context: IContext?, val field: String, message: String) :
        RuntimeException("$message: ${errors.joinToString("; ") { it.getMessage(null) }}")
