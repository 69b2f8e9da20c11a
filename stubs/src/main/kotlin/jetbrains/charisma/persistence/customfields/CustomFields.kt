// Stand-in for the host's REST classes of custom fields and field colours (jetbrains.charisma.persistence.customfields).
package jetbrains.charisma.persistence.customfields

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.GapPropertyDelegate
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import kotlinx.dnq.toXd
import kotlin.reflect.KProperty

open class CustomField : XdDatabaseEntity() {
    override val xdEntity: XdCustomFieldPrototype get() = entity.toXd()
    val name: String get() = xdEntity.name
}

/** The colour of a field value by its index. */
open class FieldStyle(val colorIndex: Int = 0) : Entity() {
    override val id: String get() = colorIndex.toString()

    fun save(): FieldStyle = this
}

/** A colour kept as the index in the Int property [propertyName] (0 when unset). */
class FieldColorDelegate<R : XdDatabaseEntity>(private val propertyName: String) : GapPropertyDelegate<R, FieldStyle> {
    override fun getValue(thisRef: R, property: KProperty<*>) = FieldStyle(thisRef.entity.getProperty(propertyName) as Int? ?: 0)
    override fun setValue(thisRef: R, property: KProperty<*>, value: FieldStyle) {
        thisRef.entity.setProperty(propertyName, value.colorIndex)
    }
}
