// Stand-in for the host's user field types: values are users.
package jetbrains.charisma.customfields.complex.user

import jetbrains.charisma.customfields.persistence.CustomFieldType
import jetbrains.exodus.entitystore.Entity

val singleUserFieldType = CustomFieldType("user[1]", "user", Entity::class.java, true, false)
val multiUserFieldType = CustomFieldType("user[*]", "user", Entity::class.java, true, true)
