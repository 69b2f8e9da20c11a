/*
 * Rate report subtype whose companion registers it under the entity type name FixRateReport.
 */
package jetbrains.youtrack.reports.impl.history.rate

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.reports.impl.XdReportEntityType

class XdFixRateReport(entity: Entity) : XdRateReport(entity) {
    companion object : XdReportEntityType<RateReportDataJson, XdFixRateReport>("FixRateReport")
}
