/*
 * Turns a map from task local id to order position into CustomOrderBasedWeight values, with
 * subclasses supplying the map; the companion parses a report query as a given user to find its
 * first saved query.
 */
package jetbrains.youtrack.reports.impl.gantt.weight

import jetbrains.charisma.main.principalManager
import jetbrains.charisma.main.isNotEmpty
import jetbrains.charisma.parser.usedValuesUtil
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.parser
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.charisma.smartui.watchFolder.ISavedQueryFieldValue
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.reports.impl.gantt.CustomOrderBasedWeight
import jetbrains.youtrack.reports.impl.gantt.MemoryTask
import jetbrains.youtrack.reports.impl.gantt.TaskWeight
import kotlinx.dnq.query.XdQuery

abstract class OrderBasedWeightProvider<P, A> : TaskWeightProvider<P, A>() {

    abstract val customOrder: Map<Long, Int>

    override fun getTaskWeight(task: MemoryTask<P, A>): TaskWeight {
        // The cast needs the parent weighed first, by this kind of provider.
        val parentWeight = task.parent?.weight as CustomOrderBasedWeight?
        val orderPosition = parentWeight?.positionInOrder ?: customOrder[task.localId]
        return if (orderPosition != null)
            CustomOrderBasedWeight(task, orderPosition)
        else
            CustomOrderBasedWeight(task)
    }

    companion object {
        fun extractFirstSavedQueryNodeFromQuery(query: String?, user: XdUser, projects: XdQuery<XdProject>): Entity? {
            val userEntity = user.entity
            val pm = principalManager
            try {
                // The query is parsed as the given user; the finally block clears this principal
                // even after an early return or an exception.
                pm.setTemporaryServerPrincipal(userEntity)
                val context = Context()
                val parseResult = parser.parse(projects.entityIterable, query, context)
                if (isNotEmpty(parseResult.getParseErrors(context, loggedInUser))) {
                    return null
                }
                val savedQuery = usedValuesUtil.getSavedQueries(parseResult).firstOrNull() as ISavedQueryFieldValue?
                return savedQuery?.savedQuery

            } finally {
                pm.unsetTemporaryServerPrincipal()
            }
        }
    }
}
