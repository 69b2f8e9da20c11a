// Stand-in for the host's extension point told when a custom field prototype is replaced by another
// (jetbrains.charisma.customfields.complex.common).
package jetbrains.charisma.customfields.complex.common

import jetbrains.exodus.entitystore.Entity

interface CustomFieldPrototypeReplaceListener {
    fun replace(from: Entity, to: Entity)
}
