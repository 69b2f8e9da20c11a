// The stand-in host's services for the module's reactions: model metadata, the system locale change (translation
// status, query translation, localized field names from the host data's "fieldAliases").
package jetbrains.youtrack.host

import com.fasterxml.jackson.databind.JsonNode
import jetbrains.charisma.smartui.keyword.IPredefinedFieldAliasesHolder
import jetbrains.charisma.smartui.keyword.PredefinedFieldAliases
import jetbrains.charisma.smartui.parser.search.SavedSearchesTranslator
import jetbrains.exodus.query.metadata.ModelMetaDataImpl
import jetbrains.youtrack.api.l10n.LocalizationService
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.stereotype.Component

@Configuration
open class HostServices {
    @Bean
    open fun modelMetaData() = ModelMetaDataImpl()

    @Bean
    open fun savedSearchesTranslator() = SavedSearchesTranslator()

    @Bean
    open fun predefinedFieldAliasesHolder(): IPredefinedFieldAliasesHolder = PredefinedFieldAliases
}

/** Keeps the status the translators report while the locale changes. */
@Component("localizationController")
class HostLocalization : LocalizationService {
    val statuses = mutableListOf<String>()

    override fun setTranslationStatus(status: String) {
        statuses.add(status)
    }
}

@Component
class FieldAliasesSection : HostDataSection {
    override val order = 20

    override fun load(root: JsonNode) {
        root.get("fieldAliases")?.fields()?.forEach { (language, fields) ->
            PredefinedFieldAliases.aliases[language] = fields.fields().asSequence().associate { (f, names) -> f to names.map { it.asText() } }
        }
    }
}
