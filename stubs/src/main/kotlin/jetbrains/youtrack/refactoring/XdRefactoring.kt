// Stand-in for the host's data refactorings (jetbrains.youtrack.refactoring): a step the host runs once at the start
// and records as applied in the application metadata; batch processing of queries with a flush after each batch.
package jetbrains.youtrack.refactoring

import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.persistent.XdApplicationMetaData
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.toList
import mu.KotlinLogging

private val logger = KotlinLogging.logger {}

abstract class XdRefactoring {
    abstract fun apply(meta: XdApplicationMetaData)

    open fun getName(): String = javaClass.name

    fun markApplied() = XdApplicationMetaData.instance.markApplied(getName())
}

const val BATCH_SIZE = 100

/** Runs [action] on each entity of the query, flushing after every [BATCH_SIZE]; [message] takes the count as %d. */
fun <T : XdEntity> XdQuery<T>.processInBatches(message: String, action: (T) -> Unit) {
    var count = 0
    toList().chunked(BATCH_SIZE).forEach { batch ->
        batch.forEach(action)
        flush()
        count += batch.size
        logger.info { message.format(count) }
    }
}
