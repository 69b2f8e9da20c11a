// Stand-in for the host's mapping of stored entity types to REST classes.
package jetbrains.youtrack.gaprest.db.mapping

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntity

interface TypeMapping {
    fun getAllTypes(): Collection<Class<out DatabaseEntity>>
    fun wrap(it: Entity): DatabaseEntity
    fun getSuperType(): Pair<Class<out BasePersistentClassImpl>, Class<out DatabaseEntity>>
}
