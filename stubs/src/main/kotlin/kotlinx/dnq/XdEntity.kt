// Stand-in for the host's entity DSL (kotlinx.dnq): typed entities over the in-memory store, their entity types
// registered in XdModel by entity type name with the supertype chain.
package kotlinx.dnq

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.InMemoryEntityStore
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.XdQueryImpl
import kotlinx.dnq.store.container.StoreContainer
import kotlinx.dnq.util.XdHierarchyNode
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KProperty1

abstract class XdEntity(val entity: Entity) {
    val entityId: EntityId get() = entity.id
    val xdId: String get() = entity.toIdString()
    val isNew: Boolean get() = InMemoryEntityStore.currentTransaction?.isNew(entity.id) ?: false
    val isRemoved: Boolean get() = InMemoryEntityStore.currentTransaction?.isRemoved(entity.id) ?: false

    open fun delete() {
        entity.delete()
    }

    open fun beforeFlush() {}

    override fun equals(other: Any?) = other is XdEntity && other.entity == entity
    override fun hashCode() = entity.hashCode()
    override fun toString() = entity.toString()
}

open class XdEnumEntity(entity: Entity) : XdEntity(entity) {
    companion object {
        const val ENUM_CONST_NAME_FIELD = "__ENUM_CONST_NAME__"
    }

    val name: String get() = entity.getProperty(ENUM_CONST_NAME_FIELD) as String
}

abstract class XdEntityType<out T : XdEntity> {
    abstract val entityType: String

    val entityClass: Class<*> get() = javaClass.enclosingClass

    @Suppress("UNCHECKED_CAST")
    open fun wrap(entity: Entity): T = XdModel.wrap(entity) as T

    fun all(): XdQuery<T> = XdQueryImpl { InMemoryEntityStore.all(XdModel.subtypes(entityType)) }

    open fun new(init: T.() -> Unit = {}): T {
        val tx = InMemoryEntityStore.currentTransaction ?: throw IllegalStateException("No transaction")
        val xd = wrap(tx.newEntity(entityType))
        xd.javaClass.methods.firstOrNull { it.name == "constructor" && it.parameterCount == 0 }?.invoke(xd)
        xd.init()
        return xd
    }
}

abstract class XdNaturalEntityType<T : XdEntity>(override val entityType: String, val storeContainer: StoreContainer) : XdEntityType<T>() {
    open val compositeIndices: List<List<KProperty1<T, *>>> get() = emptyList()

    /**
     * Each instance registers itself in XdModel when it is built, and a later type with the same
     * entityType name replaces the earlier node. This differs from kotlinx.dnq, where a type's
     * constructor does not register it and types are registered through XdModel's class-path
     * scanning or its registerNode calls.
     */
    init {
        XdModel.register(this)
    }
}

object XdModel {
    init {
        jetbrains.exodus.entitystore.InMemoryEntityStore.hooks = XdStoreHooks
    }

    private val nodes = ConcurrentHashMap<String, XdHierarchyNode>()

    fun register(type: XdEntityType<*>) {
        nodes[type.entityType] = XdHierarchyNode(type)
    }

    operator fun get(entityType: String): XdHierarchyNode? = nodes[entityType]

    /** The type and every registered type below it. */
    fun subtypes(entityType: String): Set<String> = nodes.values.filter { n -> generateSequence(n) { it.parent }.any { it.entityType.entityType == entityType } }
            .map { it.entityType.entityType }.toSet() + entityType

    fun wrap(entity: Entity): XdEntity {
        val node = nodes[entity.type] ?: throw IllegalArgumentException("Entity type ${entity.type} is not registered")
        return node.constructor.newInstance(entity) as XdEntity
    }

    /** Loads every entity class below the packages, so that their types register and their delegates describe links. */
    fun scanPackages(vararg packages: String) {
        val scanner = object : org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider(false) {
            override fun isCandidateComponent(beanDefinition: org.springframework.beans.factory.annotation.AnnotatedBeanDefinition) = true
        }
        scanner.addIncludeFilter(org.springframework.core.type.filter.AssignableTypeFilter(XdEntity::class.java))
        packages.flatMap { scanner.findCandidateComponents(it) }.forEach { Class.forName(it.beanClassName) }
        nodes.values.forEach { it.probe() }
    }
}

@Suppress("UNCHECKED_CAST")
fun <T : XdEntity> Entity.toXd(): T = XdModel.wrap(this) as T

val TransientEntityStore.session: TransientStoreSession get() = TransientStoreSession()
