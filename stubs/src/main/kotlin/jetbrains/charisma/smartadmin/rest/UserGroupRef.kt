// Stand-in for the host's old REST reference to a user group (jetbrains.charisma.smartadmin.rest).
package jetbrains.charisma.smartadmin.rest

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdUserGroup
import kotlinx.dnq.toXd

class UserGroupRef(entity: Entity) {
    val name: String = entity.toXd<XdUserGroup>().name
}
