// Stand-in for the host's search field API (jetbrains.youtrack.api.parser): the fields a report axis or a filter
// names, their values on an issue, and date groupings.
package jetbrains.youtrack.api.parser

import jetbrains.exodus.entitystore.Entity
import org.joda.time.DateTime

interface IContext

/** A value of a field: its display name and what it stands for (an entity, a date period, a number, a text). */
interface IFieldValue<T> {
    val name: String
    val fieldValue: T?
}

/** Splits time into consecutive periods: days, weeks, months or years. */
interface DateGrouping {
    /** The start of the period holding [time]. */
    fun start(time: DateTime): DateTime
    /** The start of the period after the one starting at [start]. */
    fun next(start: DateTime): DateTime
    fun presentation(start: DateTime): String
}

/** A field of the search: a predefined field, a custom field prototype, or a board (its values are its sprints). */
interface IField {
    val presentation: String
    val customFieldPrototype: Entity? get() = null
    val isPrototyped: Boolean get() = customFieldPrototype != null
    /** The natural order of the field's values: bundle order, names, dates, numbers. */
    val fieldValuesComparator: Comparator<IFieldValue<*>>

    /** The values of the issue, seen by [user]; dates are grouped by [grouping] (by day when null). */
    fun getValues(issue: Entity, user: Entity, grouping: DateGrouping?): Iterable<IFieldValue<out Any>>?

    /** All issues having [value] (a date period value: a date inside it). */
    fun filter(value: IFieldValue<*>, x: Any?, user: Entity): Iterable<Entity>
}
