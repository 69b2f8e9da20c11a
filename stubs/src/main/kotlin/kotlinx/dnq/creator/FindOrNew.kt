// Stand-in for the entity DSL's find-or-create (kotlinx.dnq.creator).
package kotlinx.dnq.creator

import jetbrains.exodus.entitystore.InMemoryEntityStore
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

/** The entity whose properties and links match what [template] sets, made when none does. */
fun <T : XdEntity> XdEntityType<T>.findOrNew(template: T.() -> Unit): T {
    val made = new(template)
    val tx = InMemoryEntityStore.currentTransaction!!
    val wanted = tx.stateOf(made.entity.id)!!
    val found = all().entityIterable.firstOrNull { e ->
        e != made.entity && tx.stateOf(e.id)!!.let { s ->
            wanted.props.all { (k, v) -> s.props[k] == v } && wanted.links.all { (k, v) -> s.links[k].orEmpty().containsAll(v) }
        }
    } ?: return made
    made.entity.delete()
    return wrap(found)
}
