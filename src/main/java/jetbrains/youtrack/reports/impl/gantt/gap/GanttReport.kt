/*
 * GanttReport is a stored report resource that holds the settings for a Gantt chart: which custom
 * fields and time units give estimation and spent time, which issue link types group issues and
 * order them, with a direction flag for each, plus tree depth, the start date field and the from
 * value. Two child configs, work schedule and capacity, are read through wrappers that turn the
 * raw child entity into a typed resource via the companion functions. updateFrom copies the
 * settings from an incoming resource onto this one, calling super first. data builds chart data
 * from the report's stored data on each read.
 */
package jetbrains.youtrack.reports.impl.gantt.gap

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.links.persistent.LinkDirection
import jetbrains.charisma.persistence.customfields.CustomField
import jetbrains.charisma.persistent.link.IssueLinkType
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.integer
import jetbrains.gap.resource.metadata.long
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.ChildWrapper
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.helpers.directed_enum
import jetbrains.youtrack.gaprest.db.util.applyLink
import jetbrains.youtrack.gaprest.db.util.save
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.gantt.GanttReportDataBuilder
import jetbrains.youtrack.reports.impl.gantt.XdFieldsBasedWorkScheduleConfig
import jetbrains.youtrack.reports.impl.gantt.XdGanttReport
import jetbrains.youtrack.reports.impl.gantt.XdInfiniteCapacityConfig
import jetbrains.youtrack.reports.impl.gantt.XdMaxWorkInProgressCapacityConfig
import jetbrains.youtrack.reports.impl.gantt.gap.capacity.CapacityConfig
import jetbrains.youtrack.reports.impl.gantt.gap.capacity.InfiniteCapacityConfig
import jetbrains.youtrack.reports.impl.gantt.gap.capacity.MaxWorkInProgressCapacityConfig
import jetbrains.youtrack.reports.impl.gantt.gap.schedule.FieldsBasedWorkScheduleConfig
import jetbrains.youtrack.reports.impl.gantt.gap.schedule.WorkScheduleConfig
import jetbrains.youtrack.reports.impl.gap.Report
import jetbrains.youtrack.reports.reportsService
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel
import kotlinx.dnq.toXd
import kotlin.reflect.KProperty

open class GanttReport : Report<GanttReportData>() {
    override val xdEntity: XdGanttReport
        get() = entity.toXd()

    var estimationField: CustomField? by directed(CustomField::class)
    var spentTimeField: CustomField? by directed(CustomField::class)
    
    var estimationTimeUnit: TimeUnit? by directed_enum(TimeUnit::class)
    var spentTimeTimeUnit: TimeUnit? by directed_enum(TimeUnit::class)
    
    var maxIssueTreeDepth by integer()
    
    var aggregationLink: IssueLinkType? by directed(IssueLinkType::class)
    var aggregationLinkOutward by boolean()
    
    @get:JsonIgnore
    val aggregationLinkDirection: LinkDirection get() {
        return if (aggregationLinkOutward) LinkDirection.OUTWARD else LinkDirection.INWARD
    }
    
    var dependencyLink: IssueLinkType? by directed(IssueLinkType::class)
    var dependencyLinkOutward by boolean()
    
    @get:JsonIgnore
    val dependencyLinkDirection: LinkDirection get()  {
        return if (dependencyLinkOutward) LinkDirection.OUTWARD else LinkDirection.INWARD
    }
    
    val wikifiedError by boolean()
    
    
    /**
     * On read, the raw child entity is asserted non-null with !! and then turned into a typed
     * config by wrapWorkScheduleConfig.
     */
    var workScheduleConfig: WorkScheduleConfig? by nullableDelegate {
        object : ChildWrapper<GanttReport, WorkScheduleConfig>(WorkScheduleConfig::class.java, WorkScheduleConfig::report) {
            override fun getValue(thisRef: GanttReport, property: KProperty<*>): WorkScheduleConfig {
                return wrapWorkScheduleConfig(getRawValue(property, thisRef)!!)
            }
        }
    }
    /**
     * Works like workScheduleConfig, but the entity goes through wrapCapacityConfig.
     */
    var capacityConfig: CapacityConfig? by nullableDelegate {
        object : ChildWrapper<GanttReport, CapacityConfig>(CapacityConfig::class.java, CapacityConfig::report) {
            override fun getValue(thisRef: GanttReport, property: KProperty<*>): CapacityConfig {
                return wrapCapacityConfig(getRawValue(property, thisRef)!!)
            }
        }
    }
    
    var startDateField: CustomField? by directed(CustomField::class)
    
    var from by long()

    override fun updateFrom(that: jetbrains.gap.resource.Entity) {
        super.updateFrom(that)
        // These are all reference or enum properties, so they are copied with applyLink rather
        // than the scalar apply used below.
        val applyDirectedFields = arrayListOf(
            GanttReport::spentTimeField,
            GanttReport::estimationField,
            GanttReport::estimationTimeUnit,
            GanttReport::spentTimeTimeUnit,
            GanttReport::aggregationLink,
            GanttReport::dependencyLink,
            GanttReport::startDateField
        )
        
        applyDirectedFields.forEach { 
            applyLink(that, it)
        }
        
        apply(that, GanttReport::aggregationLinkOutward)
        apply(that, GanttReport::dependencyLinkOutward)
        apply(that, GanttReport::maxIssueTreeDepth)

        // The old capacity config is deleted and replaced by a saved copy of the incoming one
        if (that.provides(GanttReport::capacityConfig)) {
            // Deleting first means the report never keeps two capacity config children at once.
            if (capacityConfig != null) {
                capacityConfig!!.delete()
            }
            // If the incoming report has no capacity config, the field ends up null once the old
            // one is deleted.
            capacityConfig = (that as GanttReport).capacityConfig?.save()
        }
        // The lambda turns the incoming resource into the value to store, here a saved copy of its
        // schedule config.
        apply(that, GanttReport::workScheduleConfig) {
            it.workScheduleConfig?.save()
        }
        apply(that, GanttReport::from)
    }

    /**
     * A new builder runs on every read, so each access builds the data again.
     */
    override val data: GanttReportData? get() {
        // tryGetData may return null, and that null is passed on to the builder.
        return GanttReportDataBuilder(reportsService.tryGetData(xdEntity), xdEntity).build()
    }

    companion object {
        /**
         * Maps a persistent entity type to the resource class that wraps it; it has one entry.
         */
        private val workScheduleConfigClassesMapping: Map<XdEntityType<XdEntity>, Class<out DatabaseEntity>> =
            hashMapOf(
                XdFieldsBasedWorkScheduleConfig to FieldsBasedWorkScheduleConfig::class.java
            )

        // Unknown entity types fall back to XdReport, unmapped ones to Report
        fun wrapWorkScheduleConfig(config: Entity): WorkScheduleConfig {
            // For example, an entity whose type is not registered in XdModel resolves to XdReport,
            // which has no entry in the map, so the target becomes Report::class.java.
            val entityType = XdModel[config.type]?.entityType ?: XdReport
            val targetType = workScheduleConfigClassesMapping.getOrDefault(entityType, Report::class.java)
            // The wrapped object is cast to WorkScheduleConfig, so the chosen class decides
            // whether this call succeeds.
            return XodusDatabase.wrap(targetType, config) as WorkScheduleConfig
        }

        /**
         * Two capacity entity types are mapped, each to its own resource class.
         */
        private val capacityConfigClassesMapping: Map<XdEntityType<XdEntity>, Class<out DatabaseEntity>> =
            hashMapOf(
                XdMaxWorkInProgressCapacityConfig to MaxWorkInProgressCapacityConfig::class.java,
                XdInfiniteCapacityConfig to InfiniteCapacityConfig::class.java
            )

        fun wrapCapacityConfig(config: Entity): CapacityConfig {
            // For example, an entity of type XdInfiniteCapacityConfig maps to
            // InfiniteCapacityConfig, and an entity of type XdMaxWorkInProgressCapacityConfig maps
            // to MaxWorkInProgressCapacityConfig.
            val entityType = XdModel[config.type]?.entityType ?: XdReport
            val targetType = capacityConfigClassesMapping.getOrDefault(entityType, Report::class.java)
            // As in wrapWorkScheduleConfig, the result is cast to the config type after wrapping.
            return XodusDatabase.wrap(targetType, config) as CapacityConfig
        }
    }
}
