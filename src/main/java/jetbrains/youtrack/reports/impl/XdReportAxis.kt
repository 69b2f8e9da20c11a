/*
 * Persists one axis of a report, whose field comes from a predefined field presentation string, a
 * custom field prototype link or a board link. The field property hands the storage names of all
 * three to the FilterFieldSupport service, which reads or writes them on the raw entity.
 * beforeFlush rejects an axis where none of the three is set.
 */
package jetbrains.youtrack.reports.impl

import jetbrains.charisma.customfields.persistence.FieldProvider
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.reports.FilterFieldSupport
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.persistent.userFriendlyFail
import jetbrains.springframework.configuration.runtime.ServiceLocator

import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdStringProp
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.util.getDBName

/**
 * Looks the bean up in the ServiceLocator on every call instead of keeping it.
 */
fun getFilterFieldSupport(): FilterFieldSupport = ServiceLocator.getBean("filterFieldSupport") as FilterFieldSupport

open class XdReportAxis(entity: Entity) : XdEntity(entity), FieldProvider {
    companion object : XdNaturalEntityType<XdReportAxis>("ReportAxis", LegacyStoreContainer) {
        const val BOARD_LINK = "board"
    }

    // The database property name differs from the Kotlin property name
    override var predefinedFieldPresentation by xdStringProp(dbName = "predefindFieldPresentation")

    /**
     * CLEAR empties this link when the prototype is deleted, so beforeFlush then fails unless the
     * predefined presentation or the board link is still set.
     */
    override var customFieldPrototype by xdLink0_1(XdCustomFieldPrototype, onDelete = OnDeletePolicy.CLEAR)

    override fun beforeFlush() {
        super.beforeFlush()

        // A removed axis takes the branch whose call has no entity argument.
        if (predefinedFieldPresentation == null && customFieldPrototype == null && entity.getLink(BOARD_LINK) == null) {
            if (isRemoved) {
                userFriendlyFail(localizer.localizedMsg("MatrixReportAxis.Axis_field_is_required"))
            }
            userFriendlyFail(localizer.localizedMsg("MatrixReportAxis.Axis_field_is_required"), this)
        }
    }

    /**
     * Passes database names, not Kotlin names, so the service sees the renamed presentation
     * property as it is stored.
     */
    var field: IField?
        get() = getFilterFieldSupport().find(
                entity,
                XdReportAxis::predefinedFieldPresentation.getDBName(),
                XdReportAxis::customFieldPrototype.getDBName(),
                BOARD_LINK
        )
        set(value) = getFilterFieldSupport().setField(
                entity,
                value,
                XdReportAxis::predefinedFieldPresentation.getDBName(),
                XdReportAxis::customFieldPrototype.getDBName(),
                BOARD_LINK
        )
}
