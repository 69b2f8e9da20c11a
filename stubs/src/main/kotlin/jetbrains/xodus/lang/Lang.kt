// Stand-in for the host's entity language helpers (jetbrains.xodus.lang): a property read as entity["name"].
package jetbrains.xodus.lang

import jetbrains.exodus.entitystore.Entity

operator fun Entity.get(propertyName: String): Any? = getProperty(propertyName)
