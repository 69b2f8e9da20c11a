// Stand-in for the host's entity listener base: a Spring bean of this type is called by the store on flush.
package jetbrains.youtrack.persistent.listeners

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityListener
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdStoreHooks
import javax.annotation.PostConstruct
import javax.annotation.PreDestroy
import java.lang.reflect.ParameterizedType

abstract class GlobalXdListener<T : XdEntity> : XdEntityListener<T> {
    /** The entity type of the type argument, found through its companion. */
    @Suppress("UNCHECKED_CAST")
    override fun getEntityType(): XdEntityType<T> {
        val base = generateSequence<Class<*>>(javaClass) { it.superclass }.first { it.superclass == GlobalXdListener::class.java }
        val arg = (base.genericSuperclass as ParameterizedType).actualTypeArguments[0]
        return ((arg as? ParameterizedType)?.rawType ?: arg).let { it as Class<*> }.getField("Companion").get(null) as XdEntityType<T>
    }

    @PostConstruct
    fun registerListener() {
        XdStoreHooks.listeners.add(this)
    }

    @PreDestroy
    fun unregisterListener() {
        XdStoreHooks.listeners.remove(this)
    }
}
