// Stand-in for the host's custom field search values (jetbrains.charisma.customfields.parser): the empty value of a
// custom field and the order of values by name.
package jetbrains.charisma.customfields.parser

import jetbrains.charisma.keyword.FieldValue
import jetbrains.charisma.keyword.FieldValues
import jetbrains.youtrack.api.parser.IFieldValue

/** The value of an issue that has none in the field, named by the field's empty text. */
class EmptyCustomFieldValue(field: String, name: String) : FieldValue(field, name, null, name, "")

fun getBaseCustomFieldValueComparator(): Comparator<IFieldValue<*>> = FieldValues.base
