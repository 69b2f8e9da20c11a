// Stand-in for the host's localizer: readable English made from the message key and its arguments.
package jetbrains.youtrack.api.l10n

import java.util.Locale

object Localizer {
    var locale: Locale = Locale.ENGLISH

    /** "Report.Name" gives "Name"; "X.Field_{0}_is_bad" with "A" gives "Field A is bad". */
    fun localizedMsg(key: String?, vararg args: Any?): String {
        var text = (key ?: "").substringAfterLast('.').replace('_', ' ').trim()
        args.forEachIndexed { i, a -> text = text.replace("{$i}", a.toString()) }
        val unused = args.indices.filter { !(key ?: "").contains("{$it}") }.map { args[it] }
        return if (unused.isEmpty()) text else "$text: ${unused.joinToString(", ")}"
    }
}

val localizer get() = Localizer
