// Stand-in for the host's untyped queries (jetbrains.teamsys.dnq.runtime.queries): entities of a type (and its
// subtypes) that match a query node.
package jetbrains.teamsys.dnq.runtime.queries

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.InMemoryEntityStore
import jetbrains.exodus.query.NodeBase
import kotlinx.dnq.XdModel

object QueryOperations {
    @JvmStatic
    fun query(entityType: String, node: NodeBase): Iterable<Entity> =
            InMemoryEntityStore.all(XdModel.subtypes(entityType)).filter { node.matches(it) }.toList()
}
