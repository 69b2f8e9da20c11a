// Stand-in for the host's system locale change (jetbrains.youtrack.api.l10n): when the administrator changes the
// locale, the host calls each ITranslator by ascending ordinal and shows the status they report.
package jetbrains.youtrack.api.l10n

import java.util.Locale

interface ITranslator {
    fun getOrdinal(): Int
    fun toLocale(fromLocale: Locale, locale: Locale)
}

interface LocalizationService {
    fun setTranslationStatus(status: String)
}
