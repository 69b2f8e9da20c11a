/*
 * Builds a property delegate that stores an IssueReportSortOrder on a report as a to-one link to
 * the matching enum entity. Reads convert the linked entity back into the Kotlin enum.
 */
package jetbrains.youtrack.reports.impl.gap

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics

import jetbrains.gap.resource.metadata.LinkDelegate
import jetbrains.gap.resource.metadata.LinkMetaData

import kotlin.reflect.KProperty

fun <Type : Report<*>> Type.axisSortOrderDelegate(linkName: String) =
        object : LinkDelegate<Type, IssueReportSortOrder>(LinkMetaData(linkName)) {
            // The !! throws when the link is unset, and fromEntity throws when the linked entity
            // matches no constant.
            override fun getValue(thisRef: Type, property: KProperty<*>): IssueReportSortOrder =
                    AssociationSemantics.getToOne(thisRef.entity, name(property))!!.let { IssueReportSortOrder.fromEntity(it) }

            // Writes the enum's persistent entity as the link target, so only the four known
            // entities are ever stored.
            override fun setValue(thisRef: Type, property: KProperty<*>, value: IssueReportSortOrder) {
                DirectedAssociationSemantics.setToOne(thisRef.entity, name(property), value.getEnumConst())
            }
        }
