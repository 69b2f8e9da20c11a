// Stand-in for the host's filter field storage API (jetbrains.youtrack.api.reports).
package jetbrains.youtrack.api.reports

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.IField

interface FilterFieldSupport {
    fun find(entity: Entity, presentationProp: String, prototypeLink: String, boardLink: String): IField?
    fun setField(entity: Entity, field: IField?, presentationProp: String, prototypeLink: String, boardLink: String)
}
