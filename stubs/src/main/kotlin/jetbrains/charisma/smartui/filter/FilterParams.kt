// Stand-in for the host's search filter parameters (jetbrains.charisma.smartui.filter): one parameter per value of a
// field, with the issues that have it.
package jetbrains.charisma.smartui.filter

import jetbrains.charisma.keyword.FieldValue
import jetbrains.charisma.smartui.parser.search.IParseResult
import jetbrains.charisma.smartui.parser.search.IssueSearch
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue

/**
 * A filter by [values] of [field]. Its issues are those given when it was made, else the issues of the parse result
 * readable by [user]; of them, those that have one of the values.
 */
class FilterParam(val field: IField, b1: Boolean, b2: Boolean, val values: List<IFieldValue<out Any>>,
                  val parseResult: IParseResult, val user: Entity, private val among: Iterable<Entity>? = null) {
    val filterField: IFieldValue<*> get() = values.first()
    val displayName: String get() = values.joinToString(", ") { (it as? FieldValue)?.presentation ?: it.name }
    val filterGroup: Any get() = this.field

    val issuesFilter: List<Entity> by lazy {
        (among ?: IssueSearch.issues(parseResult, user, true).asIterable()).filter { issue ->
            field.getValues(issue, user, null)?.any { it in values } ?: false
        }
    }
}

class FilterParams(val foundParams: List<FilterParam>)

object LazyLoadFilterParams {
    /** One parameter per distinct value the issues have, in the field's natural order. */
    @JvmStatic
    fun createFilterParams(issues: Iterable<Entity>, x: Any?, field: IField, user: Entity, b1: Boolean, parseResult: IParseResult, b2: Boolean): FilterParams {
        val found = LinkedHashMap<IFieldValue<out Any>, MutableList<Entity>>()
        issues.forEach { issue -> field.getValues(issue, user, null)?.forEach { found.getOrPut(it) { mutableListOf() }.add(issue) } }
        return FilterParams(found.keys.sortedWith(field.fieldValuesComparator).map { FilterParam(field, b1, b2, listOf(it), parseResult, user, found[it]) })
    }
}
