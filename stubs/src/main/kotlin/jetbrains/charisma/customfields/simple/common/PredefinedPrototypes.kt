// Stand-in for the host's link from a predefined custom field to its prototype (jetbrains.charisma.customfields.simple.common).
package jetbrains.charisma.customfields.simple.common

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.service.PredefinedCustomField

val PredefinedCustomField.xdPrototype: XdCustomFieldPrototype? get() = XdCustomFieldPrototype.findPrototype(name)
