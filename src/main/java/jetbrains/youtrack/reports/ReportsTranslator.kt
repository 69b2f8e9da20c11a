/*
 * Rewrites stored report search queries and report field presentations when content moves from one
 * locale to another. toLocale first sends each query of non-hidden reports and non-hidden elka
 * reports, with the report owner, through translateQuery to the saved-search translator. It then
 * replaces the predefined field presentations of report axes and estimation reports with the
 * presentation alias that findNewPredefinedFieldPresentation finds in the target locale. Progress
 * is reported through the localization service, which is looked up again on every access.
 */
package jetbrains.youtrack.reports

import java.util.Locale

import jetbrains.charisma.customfields.persistence.FieldProvider
import jetbrains.charisma.smartui.keyword.IPredefinedFieldAliasesHolder
import jetbrains.charisma.smartui.parser.search.SavedSearchesTranslator
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.l10n.ITranslator
import jetbrains.youtrack.api.l10n.LocalizationService
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.XdReportAxis
import jetbrains.youtrack.reports.impl.elka.XdElkaReport
import jetbrains.youtrack.reports.impl.estimation.XdEstimationReport

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query

import mu.KLogging

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
class ReportsTranslator : ITranslator {

    @Autowired
    private lateinit var savedSearchTranslator: SavedSearchesTranslator

    override fun getOrdinal(): Int = 1

    companion object : KLogging()

    private fun trimIfNeeded(s: String): String {
        /**
         * Shortens status text to its first 40 characters, so a 100-character query shows 40 and a
         * 12-character one stays whole.
         */
        return s.substring(0, Math.min(s.length, 40))
    }

    override fun toLocale(fromLocale: Locale, locale: Locale) {
        localizationController.setTranslationStatus("Processing reports.")
        logger.info("Translate report queries")
        // Skips reports whose hidden flag is true and stores each translated query back on the
        // report.
        XdReport.query(XdReport<*>::hidden ne true).asSequence().forEach { report ->
            report.query = translateQuery(report.query, fromLocale, locale, report.owner)
        }
        XdElkaReport.filter {
            it.hidden ne true
        }.asSequence().forEach { report ->
            val user = report.owner
            // The default group and its query list may both be null, so each is null-checked
            // before translating.
            with(report.defaultGroup) {
                this?.let {
                    this.queries?.asSequence()?.forEach {
                        it.query = translateQuery(it.query, fromLocale, locale, user)
                    }
                }
            }
            // Every project group's queries are translated against the same report owner as the
            // default group.
            report.projectGroups.asSequence().forEach {
                it.queries.asSequence().forEach {
                    it.query = translateQuery(it.query, fromLocale, locale, user)
                }
            }
        }

        localizationController.setTranslationStatus("Processing report axises.")
        logger.info("Translate report axises")
        // A null lookup keeps the axis's existing presentation rather than clearing it.
        XdReportAxis.all().asSequence().forEach { reportAxis ->
            reportAxis.predefinedFieldPresentation = findNewPredefinedFieldPresentation(reportAxis, locale) ?: reportAxis.predefinedFieldPresentation
        }
        // Only reports that already have a group-by presentation are touched, and here a null
        // lookup result is stored as is.
        XdEstimationReport.all().asSequence().forEach { estimationReport ->
            if (estimationReport.groupByPresentation != null) {
                estimationReport.groupByPresentation = findNewPredefinedFieldPresentation(estimationReport.fieldProvider, locale)
            }
        }
    }

    /**
     * A null query still produces a status message, and the owner's underlying entity, or null, is
     * passed to the translator.
     */
    private fun translateQuery(oldQuery: String?, fromLocale: Locale, locale: Locale, owner: XdUser?): String {
        localizationController.setTranslationStatus("Processing query: ${oldQuery?.let { trimIfNeeded(it) }}")
        return savedSearchTranslator.translateQuery(oldQuery, fromLocale, locale, owner?.entity)
    }

    /**
     * Returns null when no presentation is stored, when the field cannot be found, or when the
     * target locale has no alias marked as presentation; only the last case is logged.
     */
    private fun findNewPredefinedFieldPresentation(fieldProvider: FieldProvider, locale: Locale): String? {
        val predefinedFieldPresentation = fieldProvider.predefinedFieldPresentation
        if (predefinedFieldPresentation == null) {
            //field is not set
            return null
        }
        val predefinedField = fieldProvider.findField()
        if (predefinedField == null) {
            return null
        }
        val fieldAliasesInLocale = predefinedFieldAliasesHolder.getFieldAliasesInLocale(predefinedField, locale)
        // If several aliases are marked as presentation, the first one listed wins.
        val presentation = fieldAliasesInLocale.firstOrNull { it.isPresentation }
        if (presentation == null) {
            logger.error("Presentation not found for ${fieldProvider.predefinedFieldPresentation}")
            return null
        }
        return presentation.alias
    }

    /**
     * The getter resolves the bean from the service locator on each use instead of holding a
     * reference.
     */
    private val localizationController get() = ServiceLocator.getBean("localizationController") as LocalizationService

    private val predefinedFieldAliasesHolder get() = ServiceLocator.getBean("predefinedFieldAliasesHolder") as IPredefinedFieldAliasesHolder
}
