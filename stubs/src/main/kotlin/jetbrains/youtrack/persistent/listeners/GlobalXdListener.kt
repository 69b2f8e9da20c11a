// Stand-in for the host's entity listener base: a Spring bean of this type is called by the store on flush.
package jetbrains.youtrack.persistent.listeners

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityListener
import kotlinx.dnq.XdStoreHooks
import javax.annotation.PostConstruct
import javax.annotation.PreDestroy

abstract class GlobalXdListener<T : XdEntity> : XdEntityListener<T> {
    @PostConstruct
    fun registerListener() {
        XdStoreHooks.listeners.add(this)
    }

    @PreDestroy
    fun unregisterListener() {
        XdStoreHooks.listeners.remove(this)
    }
}
