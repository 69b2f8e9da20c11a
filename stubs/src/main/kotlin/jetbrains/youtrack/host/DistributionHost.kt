// The stand-in host's beans for search fields ("filterFieldSupport", "baseCustomFieldValueComparator",
// "dateFieldService") and its data for boards and user profiles (host data keys "boards", "userProfiles").
package jetbrains.youtrack.host

import com.fasterxml.jackson.databind.JsonNode
import jetbrains.charisma.keyword.FilterFields
import jetbrains.charisma.persistent.GeneralProfile
import jetbrains.charisma.smartui.parser.date.DateFieldService
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.XdBoard
import jetbrains.youtrack.agile.XdSprint
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.api.reports.FilterFieldSupport
import jetbrains.charisma.customfields.parser.getBaseCustomFieldValueComparator
import org.springframework.stereotype.Component

@Component("filterFieldSupport")
class HostFilterFieldSupport : FilterFieldSupport {
    override fun find(entity: Entity, presentationProp: String, prototypeLink: String, boardLink: String): IField? =
            FilterFields.find(entity, presentationProp, prototypeLink, boardLink)

    override fun setField(entity: Entity, field: IField?, presentationProp: String, prototypeLink: String, boardLink: String) =
            FilterFields.setField(entity, field, presentationProp, prototypeLink, boardLink)
}

@Component("baseCustomFieldValueComparator")
class BaseCustomFieldValueComparator : Comparator<IFieldValue<*>> by getBaseCustomFieldValueComparator()

@Component("dateFieldService")
class HostDateFieldService : DateFieldService()

/** Boards with their sprints and the issues each holds; users' date formats. */
@Component
class BoardsSection : HostDataSection {
    override val order = 20

    override fun load(root: JsonNode) {
        root.list("boards").forEach { b ->
            val board = XdBoard.new { name = b.text("name")!! }
            b.list("sprints").forEach { s ->
                XdSprint.new {
                    name = s.text("name")!!
                    this.board = board
                    s.list("issues").forEach { issues.add(issue(it.asText())) }
                }
            }
        }
        root.list("userProfiles").forEach { p -> HostData.user(p.text("login")!!).entity.setProperty(GeneralProfile.DATE_FORMAT, p.text("dateFormat")!!) }
    }
}
