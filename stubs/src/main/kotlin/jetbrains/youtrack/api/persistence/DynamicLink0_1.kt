// Stand-in for the host's run-time link declaration (jetbrains.youtrack.api.persistence): a to-one link from one
// entity type to another that a module registers with the model metadata.
package jetbrains.youtrack.api.persistence

import jetbrains.exodus.query.metadata.ModelMetaDataImpl

interface DynamicLink0_1 {
    val dbPropertyName: String
    /** Deleting the target clears the link. */
    val clearOnDelete: Boolean
    /** Deleting the target deletes the source. */
    val cascadeOnDelete: Boolean
    /** Source and target entity type names. */
    val betweenTypes: Pair<String, String>

    fun register(metaData: ModelMetaDataImpl) =
            metaData.addLink(betweenTypes.first, betweenTypes.second, dbPropertyName, clearOnDelete, cascadeOnDelete)
}
