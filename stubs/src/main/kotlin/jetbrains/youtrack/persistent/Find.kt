// Stand-in for the host's look-up of an entity by its id text (jetbrains.youtrack.persistent.find).
package jetbrains.youtrack.persistent

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.entitystore.InMemoryEntityStore
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel

/** The entity of this type with the id "typeId-localId"; none when there is no such entity of this type. */
fun <T : XdEntity> XdEntityType<T>.find(id: String): T? = runCatching { TransientStoreSession().toEntityId(id) }.getOrNull()
        ?.let { InMemoryEntityStore.entity(it) }?.takeIf { it.type in XdModel.subtypes(entityType) }?.let { wrap(it) }
