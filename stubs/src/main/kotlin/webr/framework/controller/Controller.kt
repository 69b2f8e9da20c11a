// Stand-in for the host's job processor that runs queued jobs on worker threads.
package webr.framework.controller

import jetbrains.exodus.core.execution.Job
import jetbrains.exodus.core.execution.JobProcessor
import jetbrains.exodus.entitystore.InMemoryEntityStore
import mu.KLogging
import org.springframework.beans.factory.InitializingBean
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** Runs queued jobs on [threadCount] worker threads; a job queued inside a transaction starts once it commits. */
open class BeanContainerAwareThreadDelegatingJobProcessor(private val name: String, private val threadCount: Int) : JobProcessor, InitializingBean {
    companion object : KLogging()

    @Volatile private var executor: ExecutorService? = null

    @Throws(Exception::class)
    override fun afterPropertiesSet() = start()

    open fun start() {
        val n = AtomicInteger()
        executor = Executors.newFixedThreadPool(threadCount) { r -> Thread(r, "$name-${n.incrementAndGet()}").apply { isDaemon = true } }
    }

    open fun finish() {
        executor?.shutdown()
        executor?.awaitTermination(10, TimeUnit.SECONDS)
        executor = null
    }

    override fun queue(job: Job): Boolean {
        val submit = {
            executor?.execute {
                try {
                    job.run()
                } catch (e: Throwable) {
                    logger.error(e) { "Job failed in $name" }
                }
            } ?: Unit
        }
        InMemoryEntityStore.currentTransaction?.afterCommit?.add(submit) ?: submit()
        // This always returns true, and a job queued while the executor is null is dropped; Xodus
        // job processors return false when an equal job already queued absorbs this one.
        return true
    }
}
