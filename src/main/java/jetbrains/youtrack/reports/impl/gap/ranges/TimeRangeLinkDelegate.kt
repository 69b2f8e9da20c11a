/*
 * Property delegate that keeps a report's time range as a child link on an entity. getValue reads
 * that link and turns it into the matching range wrapper through TimeRanges, while setValue
 * replaces the linked entity. The link name is rangePropertyName when one is given, else the
 * delegated property's name. The entity comes from targetEntity, which by default is the report's
 * own entity.
 */
package jetbrains.youtrack.reports.impl.gap.ranges

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics
import com.jetbrains.teamsys.dnq.database.EntityOperations

import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.metadata.LinkDelegate
import jetbrains.gap.resource.metadata.LinkMetaData
import jetbrains.youtrack.gaprest.db.resource.ChildEntityResourceFactory
import jetbrains.youtrack.gaprest.exception.LocalizedFieldException
import jetbrains.youtrack.reports.impl.gap.Report

import kotlin.reflect.KProperty

open class TimeRangeLinkDelegate<T : Report<*>>(val rangePropertyName: String? = null, val targetEntity: (T) -> Entity = Report<*>::entity) : LinkDelegate<T, AbstractTimeRange>(LinkMetaData(null, ChildEntityResourceFactory())) {
    override fun getValue(thisRef: T, property: KProperty<*>): AbstractTimeRange {
        val entity = targetEntity(thisRef);
        val rangePropertyName = rangePropertyName ?: property.name;
        // A missing link raises a field error tied to the property name instead of returning null.
        return entity.getLink(rangePropertyName)?.let { rangeEntity -> TimeRanges.wrapTimeRange(rangeEntity) }
                ?: throw LocalizedFieldException(property.name, thisRef.javaClass, messageKey = "TimeRangeDelegate.no_range_defined")
    }

    override fun setValue(thisRef: T, property: KProperty<*>, value: AbstractTimeRange?) {
        val targetEntity = targetEntity(thisRef);
        val rangePropertyName = rangePropertyName ?: property.name;
        // The old range entity is deleted before the new one, or null, is linked.
        EntityOperations.remove(targetEntity.getLink(rangePropertyName));
        DirectedAssociationSemantics.setToOne(targetEntity, rangePropertyName, value?.entity);
    }

}
