/*
 * Keeps Gantt reports pointing at a live custom field when one field prototype is replaced by
 * another. Each report whose estimation or spent-time field is the old prototype is repointed to
 * the new one, and its spent-time field is then checked against the estimation field.
 */
package jetbrains.youtrack.reports.impl.gantt

import jetbrains.charisma.customfields.complex.common.CustomFieldPrototypeReplaceListener
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.timetracking.periodField.periodFieldType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.toXd
import org.springframework.stereotype.Service

@Service
class GanttReportPrototypeReplaceListener : CustomFieldPrototypeReplaceListener {
    override fun replace(from: Entity, to: Entity) {
        XdGanttReport.filter { it.estimationField eq from.toXd() }.asSequence().forEach {
            it.estimationField = to.toXd()
            removeSpentTimeFieldIfItDoesntMatch(it)
        }

        XdGanttReport.filter { it.spentTimeField eq from.toXd() }.asSequence().forEach {
            it.spentTimeField = to.toXd()
            removeSpentTimeFieldIfItDoesntMatch(it)
        }
    }

    /**
     * Clears the spent-time field when exactly one of the two fields has the period type, for
     * example a period estimation with a non-period spent time; two period fields, or two
     * non-period fields, are kept.
     */
    private fun removeSpentTimeFieldIfItDoesntMatch(report: XdGanttReport) {
        if (report.spentTimeField != null) {
            val estimationIsPeriod = report.estimationField.type == periodFieldType
            val spentTimeIsPeriod = report.spentTimeField?.type == periodFieldType
            if (estimationIsPeriod != spentTimeIsPeriod) {
                report.spentTimeField = null
            }
        }
    }
}
