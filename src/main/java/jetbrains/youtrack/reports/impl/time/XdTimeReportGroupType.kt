/*
 * Defines a persisted enum of report grouping modes with three constants, WORK_TYPE, WORK_AUTHOR
 * and WORK_AUTHOR_AND_DATE. Each constant's initializer stores a fixed localization key on its
 * entity. localizedName turns that stored key into display text through the localizer.
 */
package jetbrains.youtrack.reports.impl.time

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.legacy.LegacyStoreContainer

import kotlinx.dnq.xdStringProp
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.enum_.XdEnumEntityType

class XdTimeReportGroupType(entity: Entity) : XdEnumEntity(entity) {

    companion object : XdEnumEntityType<XdTimeReportGroupType>("GroupByTypes", LegacyStoreContainer) {

        private const val wtLocalizationId = "youtrack.reports.time.group_by.work_type"
        private const val waLocalizationId = "youtrack.reports.time.group_by.work_author"
        private const val wadLocalizationId = "youtrack.reports.time.group_by.work_author_and_date"

        val WORK_TYPE by enumField {
            // The key is written only when the stored value differs, so an entity that already
            // holds it is left unchanged.
            if (localizationId != wtLocalizationId) {
                localizationId = wtLocalizationId
            }
        }

        val WORK_AUTHOR by enumField {
            if (localizationId != waLocalizationId) {
                localizationId = waLocalizationId
            }
        }

        val WORK_AUTHOR_AND_DATE by enumField {
            if (localizationId != wadLocalizationId) {
                localizationId = wadLocalizationId
            }
        }
    }

    private var localizationId: String? by xdStringProp()

    val localizedName: String
        get() = localizer.localizedMsg(localizationId)
}
