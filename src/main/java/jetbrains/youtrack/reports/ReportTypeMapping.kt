/*
 * Wraps stored report entities in the report class registered for their entity type. Mapping
 * containers supply the type-to-class pairs at injection, wrap looks up each entity's type, and
 * getAllTypes exposes the registered classes.
 */
package jetbrains.youtrack.reports

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl
import javax.inject.Inject
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.mapping.TypeMapping
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.gap.Report
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel
import org.springframework.stereotype.Component

@Component
class ReportTypeMapping: TypeMapping {
    /**
     * Filled only by setMappingContainers, so an entity type with no entry here is wrapped as the
     * base Report class.
     */
    private val mappings = hashMapOf<XdEntityType<*>, Class<out Report<*>>>()

    override fun getAllTypes(): Collection<Class<out DatabaseEntity>> {
        return mappings.values
    }

    @Inject
    fun setMappingContainers(containers: Collection<ReportMappingContainer>) {
        // Pairs from all containers are merged into one map. If two containers register the same
        // entity type, the one later in the collection wins.
        mappings.putAll(containers.map { it.awares }.flatten())
    }

    override fun wrap(it: Entity): Report<*> {
        // Unknown entity types fall back to the generic report type
        val type = XdModel.get(it.type)?.entityType ?: (XdReport.Companion as XdEntityType<*>)
        val targetType = mappings.getOrDefault(type, Report::class.java)

        @Suppress("CAST_NEVER_SUCCEEDS")
        return XodusDatabase.wrap(targetType, it)
    }

    override fun getSuperType(): Pair<Class<out BasePersistentClassImpl>, Class<out DatabaseEntity>> {
        return BasePersistentClassImpl::class.java to Report::class.java
    }
}
