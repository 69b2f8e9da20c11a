/*
 * Builds a property delegate that keeps a DateGroupingOption on a report as a to-one link to the
 * option's entity. Reads turn the linked entity back into a constant through fromEntity, and
 * writes store enumConst.
 */
package jetbrains.youtrack.reports.impl.distribution.matrix.gap

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics
import jetbrains.gap.resource.metadata.LinkDelegate
import jetbrains.gap.resource.metadata.LinkMetaData
import jetbrains.youtrack.reports.impl.gap.Report
import kotlin.reflect.KProperty

fun <Type : Report<*>> Type.dateGroupingOptionDelegate(linkName: String): LinkDelegate<Type, DateGroupingOption?> =
  object : LinkDelegate<Type, DateGroupingOption?>(LinkMetaData(linkName)) {
    override fun getValue(thisRef: Type, property: KProperty<*>): DateGroupingOption? {
      // The link is read from the report's entity under name(property); no link gives null, and an
      // unmatched entity throws.
      val enum = AssociationSemantics.getToOne(thisRef.entity, name(property))
      return DateGroupingOption.fromEntity(enum)
    }

    override fun setValue(thisRef: Type, property: KProperty<*>, value: DateGroupingOption?) =
      DirectedAssociationSemantics.setToOne(thisRef.entity, name(property), value?.enumConst)
  }
