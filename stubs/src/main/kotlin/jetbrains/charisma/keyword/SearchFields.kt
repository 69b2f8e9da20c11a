// Stand-in for the host's search fields (jetbrains.charisma.keyword): the predefined fields (project, reporter,
// created, updated, resolved), custom field prototypes and boards as search fields, the values they give on an issue,
// the services that find them, and users' avatars and ring ids.
package jetbrains.charisma.keyword

import jetbrains.charisma.customfields.parser.EmptyCustomFieldValue
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.smartui.parser.date.DateGroupings
import jetbrains.charisma.smartui.parser.date.DatePeriod
import jetbrains.charisma.smartui.parser.date.RangeDatePeriod
import jetbrains.charisma.smartui.parser.filterCreator.IMyFieldValue
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.XdBoard
import jetbrains.youtrack.api.parser.DateGrouping
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.toXd
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import java.util.UUID

/**
 * A value of a search field: [field] and [queryText] name it in a query, [order] places it in the field's natural
 * order, [presentation] is what a filter shows for it. Values of one field are equal when they stand for the same
 * entity or, for other values, have the same query text.
 */
open class FieldValue(val field: String, override val name: String, override val fieldValue: Any?, val queryText: String,
                      val order: Comparable<*>, val presentation: String = name) : IFieldValue<Any> {
    private val key: Any get() = fieldValue as? Entity ?: queryText
    override fun equals(other: Any?) = other is FieldValue && other.field == field && other.key == key
    override fun hashCode() = key.hashCode()
    override fun toString() = "$field: $queryText"
}

open class UserFieldValue(field: String, user: XdUser, presentation: String = user.visibleName) :
        FieldValue(field, user.visibleName, user.entity, user.login, user.visibleName.lowercase(), presentation)

/** The value that is the user who looks: shown as "me". */
class MyUserFieldValue(field: String, user: XdUser) : UserFieldValue(field, user, "me"), IMyFieldValue<Any> {
    override val userEntity: Entity = user.entity
}

/** A date period: one day, or the days from its first to its last. */
class DateFieldValue(field: String, val period: DatePeriod, name: String) :
        FieldValue(field, name, period, dayText(period.from).let { f -> dayText(period.to).let { t -> if (f == t) f else "$f .. $t" } }, period.from)

fun dayText(time: Long): String = DateTime(time, DateTimeZone.UTC).toString("yyyy-MM-dd")

object FieldValues {
    @Suppress("UNCHECKED_CAST")
    private fun order(v: IFieldValue<*>) = (v as? FieldValue)?.order as Comparable<Any>?

    /** Natural order: the empty value first, then bundle order, names, dates or numbers. */
    val natural: Comparator<IFieldValue<*>> = compareBy<IFieldValue<*>> { it !is EmptyCustomFieldValue }
            .thenComparator { a, b -> compareValues(order(a), order(b)) }.thenBy { (it as? FieldValue)?.queryText ?: it.name }

    /** Order by name, for values of different bundles: values with the same name are equal. */
    val base: Comparator<IFieldValue<*>> = compareBy<IFieldValue<*>> { it !is EmptyCustomFieldValue }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.name }

    fun user(field: String, user: XdUser, me: XdUser): FieldValue = if (user == me) MyUserFieldValue(field, user) else UserFieldValue(field, user)

    /** The periods of [grouping] holding the times (in UTC, as the search reads dates). */
    fun dates(field: String, times: List<Long>, grouping: DateGrouping): List<FieldValue> = times.map { time ->
        val start = grouping.start(DateTime(time, DateTimeZone.UTC))
        DateFieldValue(field, RangeDatePeriod(start.millis, grouping.next(start).millis - 1), grouping.presentation(start))
    }.distinct()
}

/** A search field whose values are read from the issue. */
abstract class SearchField(override val presentation: String) : IField {
    override val fieldValuesComparator: Comparator<IFieldValue<*>> get() = FieldValues.natural

    abstract fun values(issue: XdIssue, user: XdUser, grouping: DateGrouping): List<FieldValue>

    /** The dates of the issue a date period value is matched against; none for fields of other values. */
    open fun dates(issue: XdIssue): List<Long> = emptyList()

    override fun getValues(issue: Entity, user: Entity, grouping: DateGrouping?): List<IFieldValue<out Any>> =
            values(issue.toXd(), user.toXd(), grouping ?: DateGroupings.DAY)

    fun has(issue: XdIssue, value: IFieldValue<*>, user: XdUser): Boolean =
            if (value is DateFieldValue) dates(issue).any { it in value.period.from..value.period.to }
            else values(issue, user, DateGroupings.DAY).contains(value)

    override fun filter(value: IFieldValue<*>, x: Any?, user: Entity): Iterable<Entity> =
            XdIssue.all().asSequence().filter { has(it, value, user.toXd()) }.map { it.entity }.toList()

    override fun equals(other: Any?) = other is SearchField && other.javaClass == javaClass && other.presentation == presentation
    override fun hashCode() = presentation.hashCode()
    override fun toString() = presentation
}

class PredefinedField(presentation: String, private val date: ((XdIssue) -> Long?)? = null,
                      private val reader: (XdIssue, XdUser) -> List<FieldValue> = { _, _ -> emptyList() }) : SearchField(presentation) {
    override fun dates(issue: XdIssue) = listOfNotNull(date?.invoke(issue))

    override fun values(issue: XdIssue, user: XdUser, grouping: DateGrouping) =
            if (date != null) FieldValues.dates(presentation, dates(issue), grouping) else reader(issue, user)
}

val predefinedFieldProject = PredefinedField("project") { i, _ ->
    listOf(FieldValue("project", i.project.name, i.project.entity, i.project.shortName, i.project.name.lowercase()))
}
val predefinedFieldReporter = PredefinedField("reporter") { i, me -> listOfNotNull(i.reporter?.let { FieldValues.user("reporter", it, me) }) }
val predefinedFieldCreated = PredefinedField("created", { it.created })
val predefinedFieldUpdated = PredefinedField("updated", { it.updated })
val predefinedFieldResolved = PredefinedField("resolved", { it.resolved })

/** A custom field prototype as a search field: an issue of a project without the field has no value. */
class CustomFilterField(val prototype: XdCustomFieldPrototype) : SearchField(prototype.name) {
    override val customFieldPrototype: Entity get() = prototype.entity

    override fun dates(issue: XdIssue) = if (prototype.type.valueType == "date") raw(issue).filterIsInstance<Long>() else emptyList()

    private fun raw(issue: XdIssue): List<Any> = prototype.getValues(issue)?.filterNotNull().orEmpty()

    override fun values(issue: XdIssue, user: XdUser, grouping: DateGrouping): List<FieldValue> {
        if (prototype.getProjectCustomField(issue.project) == null) return emptyList()
        val values = raw(issue)
        if (values.isEmpty()) return listOf(EmptyCustomFieldValue(presentation, prototype.nullValueText ?: "No $presentation"))
        if (prototype.type.valueType == "date") return FieldValues.dates(presentation, dates(issue), grouping)
        return values.map { v ->
            when (v) {
                is XdField -> FieldValue(presentation, v.name, v.entity, v.name, v.ordinal)
                is XdUser -> FieldValues.user(presentation, v, user)
                is Number -> FieldValue(presentation, v.toString(), v, v.toString(), v.toDouble())
                else -> FieldValue(presentation, v.toString(), v, v.toString(), v.toString().lowercase())
            }
        }
    }
}

/** A board as a search field: its values are the board's sprints that hold the issue. */
class BoardField(val board: XdBoard) : SearchField(board.name) {
    override fun values(issue: XdIssue, user: XdUser, grouping: DateGrouping) = board.sprints.asSequence()
            .filter { issue in it.issues }.map { FieldValue(presentation, it.name, it.entity, it.name, it.entityId.localId) }.toList()
}

object PredefinedFieldService {
    val fields: List<PredefinedField> get() = listOf(predefinedFieldProject, predefinedFieldReporter, predefinedFieldCreated, predefinedFieldUpdated, predefinedFieldResolved)

    /** By its presentation or by one of its localized names. */
    fun findPredefinedField(presentation: String?): IField? =
            (jetbrains.charisma.smartui.keyword.PredefinedFieldAliases.field(presentation) ?: presentation).let { p -> fields.firstOrNull { it.presentation.equals(p, true) } }
}

val predefinedFieldService get() = PredefinedFieldService

object CategorizedFieldService {
    fun findCategorizedField(prototype: Entity): IField? = CustomFilterField(prototype.toXd())
}

val categorizedFieldService get() = CategorizedFieldService

/** A user's avatar and ring id (the id of the user in the hub, made from the login). */
object UserFieldService {
    private fun userOf(value: IFieldValue<*>) = (value.fieldValue as? Entity)?.takeIf { it.type == XdUser.entityType }?.toXd<XdUser>()

    fun getAvatarUrl(value: IFieldValue<*>): String? = userOf(value)?.let { "/hub/api/rest/avatar/${it.ringId}" }

    fun getUserRingId(value: IFieldValue<*>): String? = userOf(value)?.ringId
}

val userFieldService get() = UserFieldService

val XdUser.ringId: String get() = UUID.nameUUIDFromBytes("user:$login".toByteArray()).toString()

/**
 * The field an entity names in three slots: a custom field prototype link, a board link or a predefined field
 * presentation (in this order).
 */
object FilterFields {
    fun find(entity: Entity, presentationProp: String, prototypeLink: String, boardLink: String): IField? =
            entity.getLink(prototypeLink)?.let { CustomFilterField(it.toXd()) }
                    ?: entity.getLink(boardLink)?.let { BoardField(it.toXd()) }
                    ?: (entity.getProperty(presentationProp) as String?)?.let { predefinedFieldService.findPredefinedField(it) }

    fun setField(entity: Entity, field: IField?, presentationProp: String, prototypeLink: String, boardLink: String) {
        entity.deleteProperty(presentationProp)
        entity.setLink(prototypeLink, null)
        entity.setLink(boardLink, null)
        when (field) {
            null -> {}
            is CustomFilterField -> entity.setLink(prototypeLink, field.prototype.entity)
            is BoardField -> entity.setLink(boardLink, field.board.entity)
            else -> entity.setProperty(presentationProp, field.presentation)
        }
    }
}

class FilterFieldAdapter(private val presentationProp: String, private val prototypeLink: String, private val boardLink: String) {
    fun getField(entity: Entity): IField? = FilterFields.find(entity, presentationProp, prototypeLink, boardLink)
}
