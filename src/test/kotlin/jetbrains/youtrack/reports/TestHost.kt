package jetbrains.youtrack.reports

import jetbrains.charisma.persistent.Principal
import jetbrains.exodus.entitystore.InMemoryEntityStore
import jetbrains.youtrack.host.Host
import jetbrains.youtrack.host.HostData
import jetbrains.exodus.core.execution.Job
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.util.Base64
import java.util.concurrent.CyclicBarrier

/** The host started once for all tests, as the start does it, with the host data of stubs/. */
object TestHost {
    val context by lazy { Host.start() }
    val port by lazy { context; ServerSocket(0).use { it.localPort }.also { Host.serve(it) } }

    /** Runs [block] in a transaction of its own, signed in as [login], and flushes it. */
    fun <T> asUser(login: String, block: () -> T): T {
        context
        return InMemoryEntityStore.newTransactional {
            Principal.requestUser.set(HostData.user(login).entity)
            try {
                block()
            } finally {
                Principal.requestUser.remove()
            }
        }
    }

    /** Sends a request as [login] (none: the guest) and answers the status and the body. */
    fun http(method: String, path: String, login: String? = "root", body: String? = null): Pair<Int, String> {
        val c = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        login?.let { c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("$it:x".toByteArray())) }
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        val stream = if (c.responseCode < 400) c.inputStream else c.errorStream
        return c.responseCode to (stream?.use { String(it.readBytes()) } ?: "")
    }

    /** Waits up to ten seconds for [value] to answer non-null. */
    fun <T> await(value: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            value()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("Timed out")
    }

    /** Holds every report job thread, once the jobs queued before have ended, until the barrier's last party arrives. */
    fun holdWorkers() = CyclicBarrier(reportThreadCount + 1).also { b ->
        repeat(reportThreadCount) { context.getBean(ReportJobProcessor::class.java).queue(object : Job() { override fun execute() { b.await() } }) }
    }
}
