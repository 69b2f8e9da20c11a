// Stand-in for the host's simple field types: a date (epoch ms), an integer, a float, a string.
package jetbrains.charisma.customfields.simple.common

import jetbrains.charisma.customfields.persistence.CustomFieldType

val dateFieldType = CustomFieldType("date", "date", Long::class.javaPrimitiveType, false, false)
val integerFieldType = CustomFieldType("integer", "int", Int::class.javaPrimitiveType, false, false)
val floatFieldType = CustomFieldType("float", "float", Float::class.javaPrimitiveType, false, false)
val stringFieldType = CustomFieldType("string", "string", String::class.java, false, false)
