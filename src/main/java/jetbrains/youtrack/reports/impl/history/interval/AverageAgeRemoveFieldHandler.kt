/*
 * Detaches a removed field from every average-age report whose values include it, so no report
 * keeps a reference to the deleted field.
 */
package jetbrains.youtrack.reports.impl.history.interval

import jetbrains.charisma.customfields.persistence.fields.RemoveFieldHandler
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.query
import org.springframework.stereotype.Component

@Component
open class AverageAgeRemoveFieldHandler : RemoveFieldHandler {
    override fun handleFieldRemove(field: XdField, bundle: XdFieldBundle<*>) {
        // Matching uses the field alone and ignores the bundle argument, and reports without the
        // field are never loaded.
        XdAverageAgeReport.query(XdAverageAgeReport::values contains field).asIterable().forEach {
            it.values.remove(field)
        }
    }
}
