// Stand-in for the host store's query tree (jetbrains.exodus.query): nodes are predicates evaluated in memory.
package jetbrains.exodus.query

import jetbrains.exodus.entitystore.Entity

abstract class NodeBase {
    abstract fun matches(entity: Entity): Boolean
    /**
     * Here and and or wrap both tests in a Predicate closure, while Xodus builds And and Or nodes
     * of its query tree.
     */
    infix fun and(other: NodeBase): NodeBase = Predicate { matches(it) && other.matches(it) }
    infix fun or(other: NodeBase): NodeBase = Predicate { matches(it) || other.matches(it) }
}

class Predicate(private val test: (Entity) -> Boolean) : NodeBase() {
    override fun matches(entity: Entity) = test(entity)
}

class LinkEqual(private val linkName: String, private val target: Entity?) : NodeBase() {
    override fun matches(entity: Entity) = if (target == null) entity.getLink(linkName) == null else entity.getLinks(linkName).any { it == target }
}

class PropertyRange(private val propertyName: String, private val min: Comparable<*>, private val max: Comparable<*>) : NodeBase() {
    @Suppress("UNCHECKED_CAST")
    override fun matches(entity: Entity): Boolean {
        val v = entity.getProperty(propertyName) as Comparable<Any>? ?: return false
        return v >= min && v <= max
    }
}
