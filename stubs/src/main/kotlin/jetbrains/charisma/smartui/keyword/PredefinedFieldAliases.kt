// Stand-in for the host's localized names of the predefined search fields (jetbrains.charisma.smartui.keyword): per
// locale the names of a field, the first of them its presentation (host data "fieldAliases": {"de": {"project":
// ["Projekt", "Proj"]}}); a locale without names uses the field's English presentation.
package jetbrains.charisma.smartui.keyword

import jetbrains.youtrack.api.parser.IField
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

class FieldAlias(val alias: String, val isPresentation: Boolean)

interface IPredefinedFieldAliasesHolder {
    fun getFieldAliasesInLocale(field: IField, locale: Locale): List<FieldAlias>
}

object PredefinedFieldAliases : IPredefinedFieldAliasesHolder {
    /** language -> field presentation -> names */
    val aliases = ConcurrentHashMap<String, Map<String, List<String>>>()

    fun names(field: String, locale: Locale): List<String> = aliases[locale.language]?.entries
            ?.firstOrNull { it.key.equals(field, true) }?.value?.takeIf { it.isNotEmpty() } ?: listOf(field)

    /** The English presentation of the field named [name] in [locale] (in any locale when null). */
    fun field(name: String?, locale: Locale? = null): String? = name?.let { n ->
        (if (locale == null) aliases.keys.map { Locale(it) } else listOf(locale)).asSequence()
                .mapNotNull { l -> aliases[l.language]?.entries?.firstOrNull { e -> e.value.any { it.equals(n, true) } }?.key }
                .firstOrNull()
    }

    override fun getFieldAliasesInLocale(field: IField, locale: Locale): List<FieldAlias> =
            names(field.presentation, locale).mapIndexed { i, a -> FieldAlias(a, i == 0) }
}
