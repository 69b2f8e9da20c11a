/*
 * Holds a report's optional from and to bounds; every instance has the fixed id "range".
 */
package jetbrains.youtrack.reports.impl.history.rate.gap

import jetbrains.gap.resource.Entity

class DataRange(val from: Long? = null, val to: Long? = null) : Entity() {
    override val id: String get() = "range"
}
