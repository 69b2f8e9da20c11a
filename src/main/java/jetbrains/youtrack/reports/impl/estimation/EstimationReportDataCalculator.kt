/*
 * Builds the data for an estimation report, which sums a numeric estimation field over the issues
 * a report query selects. The issues can be split into groups by the values of another field.
 * calculate finds the issues and feeds each one to a DataBuilder. The DataBuilder sends each issue
 * to one or more GroupBuilders and keeps a separate running total across all issues. Every total
 * is kept by a NumberAggregator. createAggregator picks that aggregator from the field's value
 * type, and it pairs a generic summer with an accessor that reads, formats and parses the value.
 */
package jetbrains.youtrack.reports.impl.estimation

import jetbrains.charisma.customfields.parser.EmptyCustomFieldValue
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.simple.common.floatFieldType
import jetbrains.charisma.customfields.simple.common.integerFieldType
import jetbrains.charisma.customfields.simple.floatType.FloatFieldType
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.parser
import jetbrains.charisma.smartui.parser.date.DateFieldService
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.reports.ReportCalculationMonitor
import jetbrains.youtrack.reports.ReportDataCalculator
import jetbrains.youtrack.reports.ReportsService
import jetbrains.youtrack.timetracking.periodField.periodFieldType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.toXd
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service("estimationReportDataCalculator")
class EstimationReportDataCalculator : ReportDataCalculator<EstimationReportDataJson, XdEstimationReport> {

    override val suitableReportTypes: List<XdEstimationReport.Companion> = listOf(XdEstimationReport)

    @Autowired
    private lateinit var reportsService: ReportsService

    /**
     * Resolves the set of projects, parses the report query against them, and then streams each
     * matching issue into one DataBuilder, which produces the JSON result.
     */
    override fun calculate(report: XdEstimationReport, monitor: ReportCalculationMonitor): EstimationReportDataJson {
        val estimationField = report.estimationField
        val context = Context()
        // Without explicit projects, use every project the estimation field is attached to
        val projects =
                if (report.projects.isNotEmpty) report.projects
                else
                    estimationField.instances.mapDistinct(XdProjectCustomField::project)
        val parseResult = parser.parse(projects.entityIterable, report.query, context)
        val issues = reportsService.issuesOf(report, parseResult, context, true)
        val dataBuilder = DataBuilder(estimationField, report.filterField)
        issues.asSequence().forEach { dataBuilder.add(it) }
        return dataBuilder.toJsonData()
    }

    /**
     * Holds one group's rows, with one item per issue that carries the issue's own estimation
     * string, plus the running sum of those estimations.
     */
    private class GroupBuilder(field: XdCustomFieldPrototype) {
        private val items: MutableList<EstimationReportJsonItem> = mutableListOf()
        private val aggregator: NumberAggregator = createAggregator(field)

        fun isNotEmpty(): Boolean = items.isNotEmpty()

        fun add(issue: XdIssue) {
            // The aggregator returns the formatted value for this issue and also adds it to the
            // group's total in the same call.
            val issueEstimationStr = aggregator.aggregate(issue)
            items.add(EstimationReportJsonItem(issue.entityId.toString(), issueEstimationStr))
        }

        fun toGroup(_name: String): EstimationReportJsonGroup = EstimationReportJsonGroup(_name, aggregator.aggregationStr, items)
    }

    /**
     * Spreads issues across groups keyed by the grouping field's value names and keeps a separate
     * total over all issues.
     */
    private class DataBuilder(private val estimationField: XdCustomFieldPrototype, private val groupByField: IField?) {
        /**
         * Each issue is counted here exactly once per add call, even when it falls into several
         * groups.
         */
        private val itemsEstimationAggregator: NumberAggregator = createAggregator(estimationField)
        /**
         * A sorted map, so the groups come out in ascending order of their value names.
         */
        private val groupsMap: MutableMap<String, GroupBuilder> = sortedMapOf()
        /**
         * Receives every issue when there is no grouping field, and otherwise receives issues
         * whose grouping value is empty or missing.
         */
        private val nullGroup: GroupBuilder = GroupBuilder(estimationField)

        private val dateFieldService: DateFieldService
            get() = ServiceLocator.getBean("dateFieldService") as DateFieldService

        /**
         * Prefers the grouping field's configured null-value text and falls back to a localized
         * message naming the field. It is only read when nullGroup is not empty.
         */
        private val nullGroupPresentation: String
            get() = if (groupByField == null) {
                ""
            } else {
                groupByField.customFieldPrototype?.toXd<XdCustomFieldPrototype>()?.defaults?.nullValueText
                        ?: localizer.localizedMsg("EstimationReportNoGroupByValue", groupByField.presentation)
            }

        fun add(issue: XdIssue) {
            if (groupByField == null) {
                nullGroup.add(issue)
            } else {
                getGroups(issue, groupByField).forEach { it.add(issue) }
            }
            itemsEstimationAggregator.aggregate(issue)
        }

        /**
         * If getValues returns null or an empty list, the issue goes to nullGroup. Each
         * EmptyCustomFieldValue also maps to nullGroup. Any other value gets the group for its
         * name, which is created on first use.
         */
        private fun getGroups(issue: XdIssue, groupByField: IField): List<GroupBuilder> = (groupByField
                .getValues(issue.entity, loggedInUser, dateFieldService.createFutureDateGrouping())
                ?.map { fieldValue ->
                    if (fieldValue is EmptyCustomFieldValue)
                        nullGroup
                    else
                        groupsMap.getOrPut(fieldValue.name) { GroupBuilder(estimationField) }
                } ?: listOf(nullGroup))
                .run { if (isNotEmpty()) this else listOf(nullGroup) }


        /**
         * The named groups come first in sorted order, and the null group is added last and only
         * if it holds items. The groups total sums the group totals, so it can differ from the
         * items total. For example, an issue estimated at 30 that has grouping values A and B adds
         * 30 to the items total but 60 to the groups total.
         */
        fun toJsonData(): EstimationReportDataJson {
            val groups: List<EstimationReportJsonGroup> = groupsMap.mapTo(mutableListOf()) { (key, builder) -> builder.toGroup(key) }.apply {
                if (nullGroup.isNotEmpty())
                    add(nullGroup.toGroup(nullGroupPresentation))
            }
            val groupsEstimationAggregator = createAggregator(estimationField)
            groups.forEach { groupsEstimationAggregator.aggregate(it.estimation) }
            return EstimationReportDataJson(
                    estimationField.type.valueType,
                    itemsEstimationAggregator.aggregationStr,
                    groupsEstimationAggregator.aggregationStr,
                    groups
            )
        }

    }

    /**
     * A running numeric total that can be fed either an issue, through its field value, or an
     * already formatted value string. The total is exposed as a string.
     */
    private interface NumberAggregator {
        fun aggregate(issue: XdIssue): String

        fun aggregate(valueStr: String)

        val aggregationStr: String
    }

    /**
     * Type-specific operations on an estimation value: reading it from an issue, converting it to
     * and from a string, and adding values together.
     */
    private interface NumberAccessor<T : Number> {

        fun getValue(issue: XdIssue): T

        fun toStr(value: T): String

        fun fromStr(str: String): T

        fun sum(left: T, right: T): T

        fun zero(): T
    }

    private class IntAccessor(
            val field: XdCustomFieldPrototype
    ) : NumberAccessor<Int> {

        /**
         * A missing integer value counts as 0.
         */
        override fun getValue(issue: XdIssue): Int = integerFieldType.getValue(issue.entity, field.entity) as Int? ?: 0

        override fun toStr(value: Int): String = value.toString()

        override fun fromStr(str: String): Int = str.toInt()

        override fun sum(left: Int, right: Int): Int = left + right

        override fun zero(): Int = 0

    }

    private class PeriodAccessor(
            val field: XdCustomFieldPrototype
    ) : NumberAccessor<Int> {

        /**
         * Period values are read as whole minutes, and a missing value counts as 0.
         */
        override fun getValue(issue: XdIssue): Int = periodFieldType.getValueInMinutes(issue.entity, field.entity) ?: 0

        override fun toStr(value: Int): String = value.toString()

        override fun fromStr(str: String): Int = str.toInt()

        override fun sum(left: Int, right: Int): Int = left + right

        override fun zero(): Int = 0
    }


    private class FloatAccessor(
            val field: XdCustomFieldPrototype
    ) : NumberAccessor<Float> {

        override fun getValue(issue: XdIssue): Float = floatFieldType.getValue(issue.entity, field.entity) as Float? ?: 0f

        /**
         * Uses the shared float formatter when it returns a result and otherwise falls back to
         * Float.toString.
         */
        override fun toStr(value: Float): String = FloatFieldType.formatter.format(value) ?: value.toString()

        override fun fromStr(str: String): Float = str.toFloat()

        override fun sum(left: Float, right: Float): Float = left + right

        override fun zero(): Float = 0f
    }


    /**
     * Folds values into aggregation with the accessor's sum, starting from its zero.
     */
    private class AbstractNumberAggregator<T : Number>(
            val accessor: NumberAccessor<T>
    ) : NumberAggregator {

        var aggregation: T = accessor.zero()

        override val aggregationStr: String get() = accessor.toStr(aggregation)


        override fun aggregate(issue: XdIssue): String {
            val fieldValue = accessor.getValue(issue)
            aggregation = accessor.sum(aggregation, fieldValue)
            return accessor.toStr(fieldValue)
        }

        /**
         * Parses the string back through the accessor, so it expects text in the form that toStr
         * produces.
         */
        override fun aggregate(valueStr: String) {
            val fieldValue = accessor.fromStr(valueStr)
            aggregation = accessor.sum(aggregation, fieldValue)
        }

    }

    companion object {

        /**
         * Only the value types "Period", "int" and "float" are supported. Any other type throws
         * IllegalStateException, which fails the whole report calculation.
         */
        private fun createAggregator(field: XdCustomFieldPrototype): NumberAggregator {
            val typeName = field.type.valueType
            return when (typeName) {
                "Period" -> AbstractNumberAggregator(PeriodAccessor(field))
                "int" -> AbstractNumberAggregator(IntAccessor(field))
                "float" -> AbstractNumberAggregator(FloatAccessor(field))
                else -> throw IllegalStateException("unknown field type $typeName for Estimation report")
            }
        }

    }
}
