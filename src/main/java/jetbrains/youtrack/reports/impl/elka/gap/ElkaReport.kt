package jetbrains.youtrack.reports.impl.elka.gap

import jetbrains.gap.resource.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.db.util.save

/**
 * With an id, loads the stored entity and updates it from this one; otherwise saves this, using
 * save when given.
 */
fun <T : XdDatabaseEntity> T.findOrCreate(save: ((T) -> T)? = null): T {
    return if (provides(DatabaseEntity::id)) {
        val proxy: DatabaseEntity = this
        (proxy.find() as T).apply {
            (this as XdDatabaseEntity).updateFrom(proxy as Entity)
        }
    } else {
        if (save == null) this.save() as T else save(this)
    }
}
