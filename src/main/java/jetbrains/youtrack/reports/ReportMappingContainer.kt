/*
 * Holds pairs that link report entity types to Report classes; the vararg constructor only
 * collects them into a list, without checking for duplicates.
 */
package jetbrains.youtrack.reports

import jetbrains.youtrack.reports.impl.XdReportEntityType
import jetbrains.youtrack.reports.impl.gap.Report

class ReportMappingContainer(
        val awares: List<Pair<XdReportEntityType<*, *>, Class<out Report<*>>>>
) {

    constructor(vararg pairs: Pair<XdReportEntityType<*, *>, Class<out Report<*>>>) : this(pairs.toList())

}
