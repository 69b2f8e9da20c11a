// Stand-in for the host's "me" search value (jetbrains.charisma.smartui.parser.filterCreator).
package jetbrains.charisma.smartui.parser.filterCreator

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.IFieldValue

/** A user value that is the user who looks at it. */
interface IMyFieldValue<T> : IFieldValue<T> {
    val userEntity: Entity
}
