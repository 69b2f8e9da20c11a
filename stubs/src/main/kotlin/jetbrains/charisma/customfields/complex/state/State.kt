// Stand-in for the host's state field type.
package jetbrains.charisma.customfields.complex.state

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType

val singleStateFieldType = BundleCustomFieldType("state[1]", "state", false)
