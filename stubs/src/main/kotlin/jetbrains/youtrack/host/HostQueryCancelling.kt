// The stand-in host's part in query cancelling: at the start, the store is given every QueryCancellingPolicy bean.
package jetbrains.youtrack.host

import jetbrains.exodus.entitystore.InMemoryEntityStore
import jetbrains.exodus.entitystore.QueryCancellingPolicy
import jetbrains.springframework.configuration.runtime.ServiceLocator
import org.springframework.stereotype.Component

@Component
class HostQueryCancelling : HostStartStep {
    override val order = 0

    override fun run() {
        InMemoryEntityStore.cancellingPolicies = ServiceLocator.context.getBeansOfType(QueryCancellingPolicy::class.java).values.toList()
    }
}
