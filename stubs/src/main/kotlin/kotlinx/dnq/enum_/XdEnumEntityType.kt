// Stand-in for the entity DSL's persistent enums (kotlinx.dnq.enum_): each constant is an entity made once.
package kotlinx.dnq.enum_

import jetbrains.exodus.entitystore.InMemoryEntityStore
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.store.container.StoreContainer
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

abstract class XdEnumEntityType<T : XdEnumEntity>(entityTypeName: String, storeContainer: StoreContainer) :
        XdNaturalEntityType<T>(entityTypeName, storeContainer) {
    private val constants = LinkedHashMap<String, T.() -> Unit>()

    inner class EnumField(private val init: T.() -> Unit) {
        operator fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, T> {
            constants[property.name] = init
            return ReadOnlyProperty { _, _ -> get(property.name) }
        }
    }

    fun enumField(init: T.() -> Unit = {}) = EnumField(init)

    val values: List<T> get() = constants.keys.map { get(it) }

    /** The constant's entity; made, in a transaction of its own, when first asked for. */
    fun get(name: String): T = find(name) ?: synchronized(this) {
        find(name) ?: run {
            val tx = InMemoryEntityStore.beginTransaction()
            try {
                wrap(tx.newEntity(entityType)).also {
                    it.entity.setProperty(XdEnumEntity.ENUM_CONST_NAME_FIELD, name)
                    constants.getValue(name).invoke(it)
                    tx.flush()
                }
            } finally {
                InMemoryEntityStore.endTransaction(tx)
            }
        }.let { find(name)!! }
    }

    // the host keeps the constants at hand: looking one up is no query that a cancelling policy stops
    private fun find(name: String): T? = InMemoryEntityStore.all(setOf(entityType), false)
            .firstOrNull { it.getProperty(XdEnumEntity.ENUM_CONST_NAME_FIELD) == name }?.let { wrap(it) }
}
