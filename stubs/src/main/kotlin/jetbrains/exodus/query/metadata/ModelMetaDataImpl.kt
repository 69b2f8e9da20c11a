// Stand-in for the host store's model metadata (jetbrains.exodus.query.metadata): links added at run time between
// entity types, with what deleting the target does to the source (clear the link, or delete the source).
package jetbrains.exodus.query.metadata

import kotlinx.dnq.XdMeta
import kotlinx.dnq.XdPropMeta
import kotlinx.dnq.link.OnDeletePolicy

open class ModelMetaDataImpl {
    /** Entities of [sourceType] (and its subtypes) linked by [linkName] to a [targetType] entity. */
    fun addLink(sourceType: String, targetType: String, linkName: String, clearOnDelete: Boolean, cascadeOnDelete: Boolean) {
        val onTargetDelete = if (cascadeOnDelete) OnDeletePolicy.CASCADE else OnDeletePolicy.CLEAR
        kotlinx.dnq.XdModel.subtypes(sourceType).forEach {
            XdMeta.registerLink(it, XdPropMeta(linkName, linkName, isLink = true, onTargetDelete = onTargetDelete))
        }
    }
}
