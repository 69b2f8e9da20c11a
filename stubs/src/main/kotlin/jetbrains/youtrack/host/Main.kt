// The stand-in host's start: makes the store, loads the host data, starts a Spring context over the module and the
// stand-in host beans, runs the lifecycle listeners and the module's refactorings, and serves the JAX-RS resources
// with Jersey in Jetty on 127.0.0.1: the new REST under /api, the old under /rest.
package jetbrains.youtrack.host

import jetbrains.charisma.persistent.Principal
import jetbrains.exodus.entitystore.InMemoryEntityStore
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.XdModel
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.servlet.FilterHolder
import org.eclipse.jetty.servlet.ServletContextHandler
import org.eclipse.jetty.servlet.ServletHolder
import org.glassfish.jersey.jackson.JacksonFeature
import org.glassfish.jersey.server.ResourceConfig
import org.glassfish.jersey.servlet.ServletContainer
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider
import org.springframework.core.type.filter.AnnotationTypeFilter
import webr.framework.controller.BaseApplication
import java.io.File
import java.net.InetSocketAddress
import java.util.Base64
import java.util.EnumSet
import javax.servlet.DispatcherType
import javax.servlet.Filter
import javax.servlet.FilterChain
import javax.servlet.ServletRequest
import javax.servlet.ServletResponse
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import javax.ws.rs.Path

const val MODULE_PACKAGE = "jetbrains.youtrack.reports"
val DEFAULT_DATA = File("stubs/host-data.json")

object Host {
    @Volatile var context: AnnotationConfigApplicationContext? = null

    /** Starts the host once per process and returns its Spring context. */
    @Synchronized
    fun start(data: File = DEFAULT_DATA): AnnotationConfigApplicationContext = context ?: run {
        XdModel.scanPackages("jetbrains")
        val ctx = AnnotationConfigApplicationContext()
        ServiceLocator.context = ctx
        ctx.scan(MODULE_PACKAGE, "jetbrains.youtrack.host")
        ctx.refresh()
        HostData.load(data, ctx.getBeansOfType(HostDataSection::class.java).values)
        InMemoryEntityStore.transactional {
            ctx.getBeansOfType(AppLifecycleListener::class.java).values.forEach { it.start() }
        }
        ctx.getBeansOfType(HostStartStep::class.java).values.sortedBy { it.order }.forEach { it.run() }
        context = ctx
        ctx
    }

    /** The module's JAX-RS root resources, made by Spring so that their fields are injected. */
    private fun resources(ctx: AnnotationConfigApplicationContext, old: Boolean): List<Any> {
        val scanner = ClassPathScanningCandidateComponentProvider(false)
        scanner.addIncludeFilter(AnnotationTypeFilter(Path::class.java))
        return scanner.findCandidateComponents(MODULE_PACKAGE).map { Class.forName(it.beanClassName) }
                .filter { c -> c.interfaces.any { it.name == "jetbrains.mps.webr.rpc.rest.runtime.Resource" } == old }
                .map { c -> ctx.getBeanProvider(c).ifAvailable ?: ctx.autowireCapableBeanFactory.createBean(c) }
    }

    fun serve(port: Int): Server {
        val ctx = start()
        val handler = ServletContextHandler()
        handler.addFilter(FilterHolder(RequestFilter()), "/*", EnumSet.of(DispatcherType.REQUEST))
        listOf("/api/*" to false, "/rest/*" to true).forEach { (path, old) ->
            val config = ResourceConfig().register(JacksonFeature::class.java).register(HostJson.Resolver)
            resources(ctx, old).forEach { config.register(it) }
            ctx.getBeansOfType(HostJaxRsProvider::class.java).values.forEach { config.register(it) }
            handler.addServlet(ServletHolder(ServletContainer(config)), path)
        }
        val server = Server(InetSocketAddress("127.0.0.1", port))
        server.handler = handler
        server.start()
        return server
    }
}

/** A step of the host's start after the data is loaded (the refactorings, for instance). */
interface HostStartStep {
    val order: Int
    fun run()
}

/** A JAX-RS provider (filter, mapper) that the host registers with both REST roots. */
interface HostJaxRsProvider

/** Signs the request in by its HTTP Basic login (password not checked; none means the guest) and runs it in one transaction. */
class RequestFilter : Filter {
    override fun init(filterConfig: javax.servlet.FilterConfig?) {}
    override fun destroy() {}

    override fun doFilter(request: ServletRequest, response: ServletResponse, chain: FilterChain) {
        val http = request as HttpServletRequest
        BaseApplication.REQUEST.set(http)
        val tx = InMemoryEntityStore.beginTransaction()
        try {
            val login = http.getHeader("Authorization")?.takeIf { it.startsWith("Basic ") }
                    ?.let { String(Base64.getDecoder().decode(it.substring(6))).substringBefore(':') }
            Principal.requestUser.set(login?.let { l -> XdUser.filter { it.login eq l }.firstOrNull()?.entity })
            chain.doFilter(request, response)
            if ((response as HttpServletResponse).status < 400) tx.flush()
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        } finally {
            InMemoryEntityStore.endTransaction(tx)
            Principal.requestUser.remove()
            BaseApplication.REQUEST.remove()
        }
    }
}

fun main(args: Array<String>) {
    // exec:java runs in Maven's JVM, where -q has set the simple logger's level to error; the module logs at info
    System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "info")
    val data = args.getOrNull(0)?.let { File(it) } ?: DEFAULT_DATA
    val port = args.getOrNull(1)?.toInt() ?: 8080
    Host.start(data)
    val server = Host.serve(port)
    Runtime.getRuntime().addShutdownHook(Thread { server.stop(); Host.context?.close() })
    println("Serving on http://127.0.0.1:$port (/api/reports, /rest/current/reports)")
    server.join()
}
