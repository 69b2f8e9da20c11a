// Stand-in for the host's REST-to-store glue (jetbrains.youtrack.gaprest).
package jetbrains.youtrack.gaprest

import jetbrains.exodus.database.TransientEntityStore

val transientEntityStore: TransientEntityStore get() = TransientEntityStore
