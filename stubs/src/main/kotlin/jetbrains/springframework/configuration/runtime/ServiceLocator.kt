// Stand-in for the host's bean locator: answers from the running Spring context.
package jetbrains.springframework.configuration.runtime

import org.springframework.context.ApplicationContext

object ServiceLocator {
    @Volatile lateinit var context: ApplicationContext

    @JvmStatic fun getBean(name: String): Any = context.getBean(name)
}
