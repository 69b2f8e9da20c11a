// Stand-in for the host's custom field model (jetbrains.charisma.customfields.persistence): prototypes with a type,
// their per-project fields (with a bundle for bundle types), and the values issues hold.
package jetbrains.charisma.customfields.persistence

import jetbrains.charisma.customfields.complex.common.multiEnumFieldType
import jetbrains.charisma.customfields.complex.common.singleEnumFieldType
import jetbrains.charisma.customfields.complex.common.singleVersionFieldType
import jetbrains.charisma.customfields.complex.state.singleStateFieldType
import jetbrains.charisma.customfields.complex.user.multiUserFieldType
import jetbrains.charisma.customfields.complex.user.singleUserFieldType
import jetbrains.charisma.customfields.simple.common.dateFieldType
import jetbrains.charisma.customfields.simple.common.floatFieldType
import jetbrains.charisma.customfields.simple.common.integerFieldType
import jetbrains.charisma.customfields.simple.common.stringFieldType
import jetbrains.youtrack.timetracking.periodField.periodFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.toXd
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/**
 * A custom field type. An issue holds the values of a field of a link type as links named after the field, the
 * others as a property of that name.
 */
open class CustomFieldType(val typeName: String, val valueType: String, val valueClass: Class<*>?, val isLink: Boolean, val isMulti: Boolean) {
    fun values(issue: Entity, prototype: Entity): List<Any> {
        val name = valueName(prototype)
        return if (isLink) issue.getLinks(name).toList() else listOfNotNull(issue.getProperty(name))
    }

    open fun getValue(issue: Entity, prototype: Entity): Any? = values(issue, prototype).firstOrNull()

    override fun toString() = typeName

    companion object {
        fun valueName(prototype: Entity) = "field:" + prototype.getProperty("name")

        fun byName(typeName: String): CustomFieldType = listOf(singleEnumFieldType, multiEnumFieldType, singleVersionFieldType,
                singleStateFieldType, singleUserFieldType, multiUserFieldType, dateFieldType, integerFieldType, floatFieldType,
                stringFieldType, periodFieldType).firstOrNull { it.typeName == typeName } ?: throw IllegalStateException("Unknown field type $typeName")
    }
}

class XdCustomFieldPrototype(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdCustomFieldPrototype>("CustomFieldPrototype", LegacyStoreContainer) {
        fun findPrototype(name: String): XdCustomFieldPrototype? = filter { it.name eq name }.firstOrNull()
    }

    var name by xdRequiredStringProp()
    /** The name of the type, such as "enum[1]", "state[1]", "user[*]", "date", "period", "integer", "float". */
    var typeName by xdRequiredStringProp()
    var nullValueText by xdStringProp()

    val id: String get() = entity.toIdString()
    val presentation: String get() = name
    val type: CustomFieldType get() = CustomFieldType.byName(typeName)
    val instances: XdQuery<XdProjectCustomField> get() = XdProjectCustomField.filter { it.prototype eq this@XdCustomFieldPrototype }
    val defaults: Defaults get() = Defaults(nullValueText)

    class Defaults(val nullValueText: String?)

    fun getProjectCustomField(project: XdProject): XdProjectCustomField? =
            XdProjectCustomField.filter { (it.prototype eq this@XdCustomFieldPrototype) and (it.project eq project) }.firstOrNull()

    fun getValues(issue: XdIssue): Iterable<*>? = type.values(issue.entity, entity).map { if (it is Entity) it.toXd<XdEntity>() else it }

    fun getValue(issue: XdIssue): Any? = getValues(issue)?.firstOrNull()
}

open class XdProjectCustomField(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdProjectCustomField>("ProjectCustomField", LegacyStoreContainer)

    var project by xdLink1(XdProject, onTargetDelete = OnDeletePolicy.CASCADE)
    var prototype by xdLink1(XdCustomFieldPrototype)

    val valueRenderer: ValueRenderer get() = ValueRenderer(this)

    class ValueRenderer(private val field: XdProjectCustomField) {
        fun getPresentation(value: Any?): String = when (value) {
            null -> field.prototype.nullValueText ?: "No ${field.prototype.name}"
            is XdUser -> value.visibleName
            is Entity -> getPresentation(value.toXd<XdEntity>())
            is jetbrains.charisma.customfields.persistence.fields.XdField -> value.name
            is Long -> if (field.prototype.type.valueType == "date") org.joda.time.DateTime(value).toString("yyyy-MM-dd") else value.toString()
            else -> value.toString()
        }
    }
}

/** The fields attached to the project. */
val XdProject.fields: XdQuery<XdProjectCustomField> get() = XdProjectCustomField.filter { it.project eq this@fields }

/** The prototypes of this type. */
val CustomFieldType.prototypes: XdQuery<XdCustomFieldPrototype> get() = XdCustomFieldPrototype.filter { it.typeName eq typeName }

/** Something that names a field: a predefined field by presentation or a custom field prototype. */
interface FieldProvider {
    val predefinedFieldPresentation: String?
    val customFieldPrototype: XdCustomFieldPrototype?
    fun findField(): IField? = predefinedFieldPresentation?.let { jetbrains.charisma.keyword.predefinedFieldService.findPredefinedField(it) }
            ?: customFieldPrototype?.let { jetbrains.charisma.keyword.CustomFilterField(it) }
}
