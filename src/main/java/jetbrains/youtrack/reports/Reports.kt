/*
 * Helpers for reports that turn parsed searches into filter parameters and query strings, choose a
 * comparator for field values, order distribution columns, decide whether a saved report needs
 * recalculating, and map grids of query strings to URLs or full queries. The two comparator
 * functions both check whether a prototyped bundle field resolves to more than one bundle across
 * the given projects. If it does, they return a base comparator instead of the field's own.
 * loadParams builds on newParams, and isOutdated compares a report's last calculation time with
 * the current clock.
 */
package jetbrains.youtrack.reports

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType
import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.parser.getBaseCustomFieldValueComparator
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.charisma.parser.parseResultUtil
import jetbrains.charisma.persistent.parser
import jetbrains.charisma.smartui.filter.FilterParam
import jetbrains.charisma.smartui.filter.FilterParams
import jetbrains.charisma.smartui.filter.LazyLoadFilterParams
import jetbrains.charisma.smartui.parser.filterCreator.IMyFieldValue
import jetbrains.charisma.smartui.parser.search.IParseResult
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.charisma.smartui.watchFolder.SpecialFolders
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueFolder
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.reports.impl.RangeReport
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.XdReportAxis
import jetbrains.youtrack.reports.impl.distribution.ColumnJson
import jetbrains.youtrack.reports.impl.distribution.flat.XdFlatDistributionReport
import jetbrains.youtrack.reports.impl.distribution.matrix.XdIssueReportSortOrder
import jetbrains.youtrack.reports.impl.distribution.matrix.XdMatrixReport
import jetbrains.youtrack.reports.impl.elka.XdElkaReport
import jetbrains.youtrack.reports.impl.history.rate.XdRateReport
import jetbrains.youtrack.reports.impl.time.XdTimeReport
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.iterator
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.singleOrNull
import kotlinx.dnq.query.size
import kotlinx.dnq.toXd

/**
 * When the field value is a "me" value, the user's full name is shown in place of the generic
 * display name.
 */
fun FilterParam.getDisplayNameWithoutMe(): String =
    if (filterField is IMyFieldValue<*>) (filterField as IMyFieldValue<*>).userEntity.toXd<XdUser>().fullName else displayName

/**
 * With a non-empty project set and a prototyped field, a missing prototype link throws rather than
 * falling back.
 */
fun IField.getComparator(projects: XdQuery<XdProject>): Comparator<in IFieldValue<*>> {
    if (projects.isNotEmpty() && isPrototyped) {
        val prototyped = customFieldPrototype?.toXd<XdCustomFieldPrototype>()
            ?: throw RuntimeException("Prototyped filter field ${this.presentation} has no link to the custom field prototype")
        if (prototyped.type is BundleCustomFieldType) {
            // singleOrNull yields null for zero distinct bundles as well as for two or more, so
            // this is also true when no project has a bundle field for the prototype. For example,
            // projects with bundles X and Y give two distinct bundles, null, and so the base
            // comparator.
            val hasDifferentBundles = projects.asIterable()
                .mapNotNull { prototyped.getProjectCustomField(it)?.entity }
                .asQuery(XdBundleProjectCustomField)
                .mapDistinct { it.bundle }
                .singleOrNull() == null
            if (hasDifferentBundles) {
                return ServiceLocator.getBean("baseCustomFieldValueComparator") as Comparator<in IFieldValue<*>>
            }
        }
    }
    return fieldValuesComparator
}

fun IParseResult.getQueryString(vararg params: FilterParam): String {
    // Parsing an empty issue query gives a blank parse result that the parameter values are
    // conjugated into.
    val emptyParseResult = parser.parse(emptyQuery(XdIssueFolder).entityIterable, null, Context())
    // associate keeps the last entry per key, so if two params share a filterGroup, only the later
    // field survives.
    val values = params.associate { it.filterGroup to setOfNotNull(it.filterField) }
    val paramsQuery = parseResultUtil.conjugate(emptyParseResult, values)
    return SpecialFolders.andQuery(inputQuery, paramsQuery)
}

fun XdReportAxis.toDebugString() = "ReportAxis: ${entity.toIdString()} (predefined field: $predefinedFieldPresentation, custom field: $customFieldPrototype)"

fun XdReportAxis.filterFieldPresentation(): String {
    return if (customFieldPrototype != null) "issue custom field: ${customFieldPrototype!!.name}"
    else "issue predefined field: $predefinedFieldPresentation"
}


fun IParseResult.loadParams(issues: XdQuery<out XdIssue>, field: IField, user: XdUser): FilterParams? {
    return newParams(issues.entityIterable, field, user)?.apply {
        // Each found parameter's issuesFilter is read and the value is discarded, so the access is
        // done only for its effect before the params are returned.
        foundParams?.forEach { it.issuesFilter }
    }
}

fun IParseResult.newParams(issues: Iterable<Entity>, field: IField, me: XdUser): FilterParams? {
    val result = LazyLoadFilterParams.createFilterParams(issues, null, field, me.entity, false, this, false)
    // An empty parameter set becomes null, which loadParams passes through unchanged.
    return if (result.foundParams.isEmpty()) null else result
}

fun IField.comparatorOf(projects: XdQuery<XdProject>): Comparator<IFieldValue<*>> {
    // Unlike getComparator, this needs at least two projects and does not throw when the prototype
    // is missing.
    if (projects.size() > 1 && isPrototyped) {
        val prototype = customFieldPrototype?.toXd<XdCustomFieldPrototype>()
        if (prototype != null && prototype.type is BundleCustomFieldType) {
            var bundle: XdFieldBundle<*>? = null
            for (project in projects) {
                // Projects without a bundle field for the prototype are skipped. Bundles X, none,
                // X keep the field comparator, while X then Y returns the base comparator at the
                // first change.
                val projectCustomField = prototype.getProjectCustomField(project) as? XdBundleProjectCustomField
                    ?: continue
                if (bundle != null && projectCustomField.bundle != bundle) {
                    return getBaseCustomFieldValueComparator() as Comparator<IFieldValue<*>>
                }
                bundle = projectCustomField.bundle
            }
        }
    }
    return fieldValuesComparator
}

fun ColumnJson.sortingValue(sortOrder: XdIssueReportSortOrder): Int {
    // Only the two ASC orders sort upward. Any other order is negated, so COUNT_INDEX_DESC with
    // size 5 gives -5 and larger columns come first.
    val direction = if (sortOrder == XdIssueReportSortOrder.COUNT_INDEX_ASC ||
        sortOrder == XdIssueReportSortOrder.DISPLAY_NAME_ASC) 1 else -1
    val byCount = sortOrder == XdIssueReportSortOrder.COUNT_INDEX_ASC ||
        sortOrder == XdIssueReportSortOrder.COUNT_INDEX_DESC
    return direction * (if (byCount) size else naturalSortIndex)
}

/**
 * The standard sortedBy is stable, so columns with equal values keep their input order.
 */
fun Iterable<ColumnJson>.sortedBy(sortOrder: XdIssueReportSortOrder): List<ColumnJson> = sortedBy { it.sortingValue(sortOrder) }

fun Entity.isOutdated(): Boolean {
    val report = toXd<XdReport<*>>()
    // A report that has never been calculated is never outdated.
    val lastCalculation = report.lastCalculated ?: return false
    val now = System.currentTimeMillis()
    if (report is RangeReport) {
        val range = report.findRange()
        if (range != null) {
            // If the range ended in the past and was calculated after it ended, the stored result
            // already covers it.
            val to = range.getRange(now).to
            if (to < now && to < lastCalculation) {
                // display right border may be less than now if report contains range that is in past
                return false
            }
        }
    }

    // these report types are considered outdated after 10 minutes
    val interval = now - lastCalculation
    val fast = report is XdElkaReport || report is XdFlatDistributionReport ||
        report is XdRateReport|| report is XdMatrixReport || report is XdTimeReport
    return if (fast) {
        // A report calculated 11 minutes ago gives 660000 ms, which exceeds 600000, so it is
        // outdated.
        interval > 10 * 60 * 1000  // 10 minutes
    } else {
        // An invalidationInterval of 0 or -1 means the other report types never become outdated.
        report.invalidationInterval != 0L && report.invalidationInterval != -1L &&
            interval > report.invalidationInterval
    }
}

/**
 * Each cell maps to a URL scoped to the report's projects, and the grid keeps its shape.
 */
fun XdReport<*>.toQueriesUrls(queryStrings: Array<Array<String?>>) =
    queryStrings.map {
        it.map {
            SpecialFolders.getUrl(projects.entityIterable, it)
        }.toTypedArray()
    }.toTypedArray()

/**
 * Same grid mapping as above, but each cell yields the full query text instead of a URL.
 */
fun XdReport<*>.toIssuesQueries(queryStrings: Array<Array<String?>>) =
    queryStrings.map {
        it.map {
            SpecialFolders.getFullQuery(projects.entityIterable, it)
        }.toTypedArray()
    }.toTypedArray()
