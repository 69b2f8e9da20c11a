// Stand-in for the host's search context.
package jetbrains.charisma.smartui.persistent

import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.youtrack.api.parser.IContext

class Context : IContext {
    var selectedProjects: EntityIterable? = null
}
