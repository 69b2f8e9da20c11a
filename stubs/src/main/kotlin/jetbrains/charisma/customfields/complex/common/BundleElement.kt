// Stand-in for the host's REST class of bundle elements.
package jetbrains.charisma.customfields.complex.common

import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import kotlinx.dnq.toXd

open class BundleElement : XdDatabaseEntity() {
    companion object {
        fun wrap(entity: Entity): BundleElement = XodusDatabase.wrap(BundleElement::class.java, entity)
    }

    override val xdEntity: XdField get() = entity.toXd()
    val name: String get() = xdEntity.name
}
