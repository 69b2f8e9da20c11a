/*
 * Exposes a report's linked projects in the order kept by the report's ordered project list. Reads
 * come from safeOrderedProjects, while both add paths link through the base class and then rewrite
 * orderedProjects.
 */
package jetbrains.youtrack.reports.impl.elka.gap

import jetbrains.charisma.persistent.Project
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.LinkDatabaseEntities
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.reports.impl.elka.XdElkaReport
import kotlin.reflect.KClass
import kotlinx.dnq.toXd

class SortedProjectsIterable<Source : ElkaReport, Target : Project>(source: Source, name: String, entityType: KClass<out Target>) :
        LinkDatabaseEntities<Source, Target>(source, name, entityType) {

    /**
     * Lazy, so the source entity is converted only on first use.
     */
    private val xdReport by lazy {
        source.entity.toXd() as XdElkaReport
    }

    override val iterable: Iterable<Entity>
        get() = xdReport.safeOrderedProjects.map { it.entity }

    override fun add(element: Target): Boolean {
        // The snapshot is taken before super.add, so the new order is the pre-add order with the
        // element appended.
        val oldValue = iterable.toMutableList()
        val result = super.add(element)
        if (result) {
            // keep the existing order and append the new project at the end
            xdReport.apply {
                orderedProjects = (oldValue + element.entity).map { it.toXd<XdProject>() }
            }
        }
        return result
    }

    override fun addAll(elements: Collection<Target>): Boolean {
        var result = false
        for (element in elements) {
            // super.add comes first in the expression, so every element is added even after result
            // is true; for [a, b] with only a new, the result is true.
            result = super.add(element) || result
        }
        // This runs whether or not any add succeeded, and sets the order to exactly the given
        // elements in iteration order.
        xdReport.apply {
            orderedProjects = elements.map { it.entity.toXd<XdProject>() }
        }
        return result
    }

}
