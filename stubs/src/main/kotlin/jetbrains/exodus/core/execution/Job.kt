// Stand-in for the host's job execution API (jetbrains.exodus.core.execution).
package jetbrains.exodus.core.execution

import java.util.concurrent.CopyOnWriteArrayList

abstract class Job {
    private val finishedHandlers = CopyOnWriteArrayList<JobHandler>()

    abstract fun execute()

    fun registerJobFinishedHandler(handler: JobHandler) { finishedHandlers.add(handler) }

    /** Runs the job, then its finished handlers, whatever the job's outcome. */
    fun run() {
        try {
            execute()
        } finally {
            finishedHandlers.forEach { it.handle(this) }
        }
    }
}

abstract class JobHandler {
    abstract fun handle(job: Job)
}

interface JobProcessor {
    fun queue(job: Job): Boolean
}
