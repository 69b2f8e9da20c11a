// Stand-in for the host's REST class of filter fields (a predefined field, a custom field or a board, named by its
// id) and the delegates that keep one in an entity's three slots.
package jetbrains.charisma.keyword

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.gap.resource.metadata.GapPropertyDelegate
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import kotlinx.dnq.toXd
import javax.ws.rs.NotFoundException
import kotlin.reflect.KProperty

open class FilterField(@get:JsonIgnore val searchField: IField? = null) : jetbrains.gap.resource.Entity() {
    /** A custom field's or board's entity id, or a predefined field's presentation. */
    override val id: String
        get() = when (val f = searchField) {
            null -> super.id
            is CustomFilterField -> f.prototype.entity.toIdString()
            is BoardField -> f.board.entity.toIdString()
            else -> f.presentation
        }

    val name: String? get() = searchField?.presentation

    /** The field this one names by its id. */
    fun find(): FilterField = if (searchField != null) this else FilterField(
            XodusDatabase.entityById(id)?.let { e ->
                if (e.type == XdCustomFieldPrototype.entityType) CustomFilterField(e.toXd()) else BoardField(e.toXd())
            } ?: predefinedFieldService.findPredefinedField(id) ?: throw NotFoundException("No field $id"))
}

open class NullableFilterFieldLink(private val presentationProp: String, private val prototypeLink: String, private val boardLink: String = "board") :
        GapPropertyDelegate<XdDatabaseEntity, FilterField?> {
    override fun getValue(thisRef: XdDatabaseEntity, property: KProperty<*>): FilterField? =
            FilterFields.find(thisRef.entity, presentationProp, prototypeLink, boardLink)?.let { FilterField(it) }

    override fun setValue(thisRef: XdDatabaseEntity, property: KProperty<*>, value: FilterField?) =
            FilterFields.setField(thisRef.entity, value?.find()?.searchField, presentationProp, prototypeLink, boardLink)
}

class FilterFieldLink(presentationProp: String, prototypeLink: String, boardLink: String = "board") :
        GapPropertyDelegate<XdDatabaseEntity, FilterField> {
    private val link = NullableFilterFieldLink(presentationProp, prototypeLink, boardLink)
    override fun getValue(thisRef: XdDatabaseEntity, property: KProperty<*>): FilterField = link.getValue(thisRef, property) ?: FilterField()
    override fun setValue(thisRef: XdDatabaseEntity, property: KProperty<*>, value: FilterField) = link.setValue(thisRef, property, value)
}
