/*
 * Persists a Gantt report's settings: the custom fields that hold estimation, spent time and start
 * date, with units for the first two; the link types and directions that build the issue tree and
 * the dependencies; the tree depth; a from value; and owned capacity and work-schedule configs.
 * constructor fills in defaults for a new report, and beforeFlush rejects invalid settings with
 * localized messages. requiresRecalculation says whether a change affects the computed result, and
 * the top-level getValueInDays converts an issue's estimation or spent-time value to days.
 */
package jetbrains.youtrack.reports.impl.gantt

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.simple.common.floatFieldType
import jetbrains.charisma.customfields.simple.common.integerFieldType
import jetbrains.charisma.links.persistent.LinkDirection
import jetbrains.charisma.links.persistent.SuppliedIssueLink
import jetbrains.charisma.persistent.issueLinkTypeAux
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.persistent.userFriendlyFail
import jetbrains.youtrack.reports.ReportCalculationException
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.XdReportEntityType
import jetbrains.youtrack.timetracking.periodField.periodFieldType
import jetbrains.youtrack.timetracking.workTimeSettings

import kotlinx.dnq.link.OnDeletePolicy.CASCADE
import kotlinx.dnq.link.OnDeletePolicy.CLEAR
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.toXd
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdChild1
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp

import webr.framework.controller.BaseApplication

class XdGanttReport(entity: Entity) : XdReport<GanttReportDataJson>(entity) {

    /**
     * Required; onTargetDelete = CASCADE means that deleting the field prototype deletes this
     * report as well.
     */
    var estimationField by xdLink1(XdCustomFieldPrototype, onTargetDelete = CASCADE)
    var spentTimeField by xdLink0_1(XdCustomFieldPrototype, onDelete = CLEAR)

    var maxIssueTreeDepth by xdIntProp()

    /**
     * Link type whose links make up the issue tree; the boolean beside it picks the side through
     * aggregationLinkDirection. Deleting the link type deletes the report.
     */
    var aggregationLink by xdLink0_1(XdIssueLinkPrototype, onTargetDelete = CASCADE)
    var aggregationLinkOutward by xdBooleanProp()

    var dependencyLink by xdLink0_1(XdIssueLinkPrototype, onTargetDelete = CASCADE)
    var dependencyLinkOutward by xdBooleanProp()

    var from by xdLongProp()

    var capacityConfig by xdChild1(XdCapacityConfig::report)
    var workScheduleConfig by xdChild1(XdWorkScheduleConfig::report)
    var startDateField by xdLink0_1(XdCustomFieldPrototype, onDelete = CLEAR)

    var wikifiedError by xdBooleanProp()

    var estimationTimeUnit by xdLink0_1(XdTimeUnit)
    var spentTimeTimeUnit by xdLink0_1(XdTimeUnit)

    /**
     * Defaults for a new report: the subtask link type when the store has one, otherwise none; the
     * link type found under the DEPEND name; an infinite capacity config; a fields-based schedule;
     * and depth 1, the lowest value beforeFlush accepts.
     */
    override fun constructor() {
        super.constructor()
        val aggregationLinkType = issueLinkTypeAux.subtask
        this.aggregationLink = if (aggregationLinkType != null) aggregationLinkType.toXd<XdIssueLinkPrototype>() else null
        this.dependencyLink = XdIssueLinkPrototype.find(SuppliedIssueLink.DEPEND.name)
        this.capacityConfig = XdInfiniteCapacityConfig.new()
        this.workScheduleConfig = XdFieldsBasedWorkScheduleConfig.new()

        maxIssueTreeDepth = 1
    }

    /**
     * true maps to OUTWARD and false to INWARD; aggregationLinkDirection uses the same mapping.
     */
    val dependencyLinkDirection: LinkDirection get() {
        return if (dependencyLinkOutward) LinkDirection.OUTWARD else LinkDirection.INWARD
    }

    val aggregationLinkDirection: LinkDirection get() {
        return if (aggregationLinkOutward) LinkDirection.OUTWARD else LinkDirection.INWARD
    }

    /**
     * Lists only the estimation field, not the spent-time or start-date fields.
     */
    override val usedCustomFields: Iterable<XdCustomFieldPrototype>
        get() = listOf(estimationField)

    override fun beforeFlush() {
        super.beforeFlush()
        // Checked only during a request: the readable projects minus the projects that have an
        // instance of the estimation field must be empty, so every readable project has the field.
        if (BaseApplication.getRequest() != null && !readableProjects.exclude(estimationField.instances.mapDistinct { it.project }).isEmpty) {
            // As in every check here, a removed report is reported without a reference to itself.
            if (isRemoved) {
                userFriendlyFail(localizer.localizedMsg("GanttReport.Estimation_field_should_be_present_for_all_projects"))
            } else {
                userFriendlyFail(localizer.localizedMsg("GanttReport.Estimation_field_should_be_present_for_all_projects"), this)
            }
        }

        val estimationType = estimationField.type

        // Estimation must be a period, integer or float field.
        if (estimationType != periodFieldType && estimationType != integerFieldType && estimationType != floatFieldType) {
            if (isRemoved) {
                userFriendlyFail(localizer.localizedMsg("GanttReport.Wrong_estimation_type"))
            } else {
                userFriendlyFail(localizer.localizedMsg("GanttReport.Wrong_estimation_type"), this)
            }
        }

        val spentTimeType = spentTimeField?.type

        // Spent time follows the same rule, except that null, meaning no field is linked, passes.
        if (spentTimeType != periodFieldType && spentTimeType != integerFieldType && spentTimeType != floatFieldType && spentTimeType != null) {
            if (isRemoved) {
                userFriendlyFail(localizer.localizedMsg("GanttReport.Wrong_spent_time_type"))
            } else {
                userFriendlyFail(localizer.localizedMsg("GanttReport.Wrong_spent_time_type"), this)
            }
        }

        // Zero fails as well as negatives, so the depth must be at least 1.
        if (maxIssueTreeDepth <= 0) {
            if (isRemoved) {
                userFriendlyFail(localizer.localizedMsg("GanttReport.Issue_tree_depth_can_t_be_negative"))
            } else {
                userFriendlyFail(localizer.localizedMsg("GanttReport.Issue_tree_depth_can_t_be_negative"), this)
            }
        }

        // Each link type, when one is set, must be directed; an unset link is allowed.
        aggregationLink?.let {
            if (!it.directed) {
                if (isRemoved) {
                    userFriendlyFail(localizer.localizedMsg("GanttReport.Aggregation_link_should_be_directed"))
                } else {
                    userFriendlyFail(localizer.localizedMsg("GanttReport.Aggregation_link_should_be_directed"), this)
                }
            }
        }

        dependencyLink?.let {
            if (!it.directed) {
                if (isRemoved) {
                    userFriendlyFail(localizer.localizedMsg("GanttReport.Dependency_link_should_be_directed"))
                } else {
                    userFriendlyFail(localizer.localizedMsg("GanttReport.Dependency_link_should_be_directed"), this)
                }
            }
        }
    }

    /**
     * Besides the base class's rule, a change to any of the listed settings, including the owned
     * configs and from, marks the report for recalculation.
     */
    override fun requiresRecalculation(): Boolean {
        return super.requiresRecalculation()
                || hasChanges(XdGanttReport::estimationField)
                || hasChanges(XdGanttReport::spentTimeField)
                || hasChanges(XdGanttReport::estimationTimeUnit)
                || hasChanges(XdGanttReport::spentTimeTimeUnit)

                || hasChanges(XdGanttReport::maxIssueTreeDepth)

                || hasChanges(XdGanttReport::aggregationLink)
                || hasChanges(XdGanttReport::aggregationLinkOutward)

                || hasChanges(XdGanttReport::dependencyLink)
                || hasChanges(XdGanttReport::dependencyLinkOutward)

                || hasChanges(XdGanttReport::workScheduleConfig)
                || hasChanges(XdGanttReport::capacityConfig)

                || hasChanges(XdGanttReport::from)
    }

    /**
     * Keeps the exception's wikify flag next to the error the base class stores; clearError resets
     * it to false.
     */
    override fun handleReportCalculationException(e: ReportCalculationException) {
        super.handleReportCalculationException(e)
        wikifiedError = e.wikifyExceptionMessage()
    }

    override fun clearError() {
        super.clearError()
        wikifiedError = false
    }

    companion object : XdReportEntityType<GanttReportDataJson, XdGanttReport>("GanttReport")
}

/**
 * Returns 0 when there is no field or no value. A period value is minutes divided by the working
 * day: 960 minutes with an 8-hour day gives 960 / 480 = 2 days, and the time unit is not used.
 * Other values are multiplied by the unit's length in days, with DAY used when no unit is given; 3
 * with a unit whose asDays() is 0.5 gives 1.5.
 */
fun getValueInDays(issue: XdIssue, prototype: XdCustomFieldPrototype?, timeUnit: XdTimeUnit?): Float {
    if (prototype == null) return 0f
    val type = prototype.type
    val unitAsDays = timeUnit?.asDays() ?: XdTimeUnit.DAY.asDays()
    return when {
        type === periodFieldType -> periodFieldType.getValueInMinutes(issue, prototype)?.let {
            it / (workTimeSettings.hoursInDay * 60).toFloat()
        } ?: 0f
        type === integerFieldType -> {
            val value = prototype.getValue(issue) as Int? ?: 0
            value * unitAsDays
        }
        else -> {
            // Any type that is neither period nor integer is read as a Float.
            val value = prototype.getValue(issue) as Float? ?: 0f
            value * unitAsDays
        }
    }
}
