/*
 * Exposes a wrapped GroupJson's presentation and values as read-only properties; an instance built
 * without a group can exist, but reading either property then throws.
 */
package jetbrains.youtrack.reports.impl.elka.gap

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.gaprest.util.SingletonEntity
import jetbrains.youtrack.reports.impl.elka.GroupJson

open class DistributionReportDataGroup(@JsonIgnore private val _group: GroupJson? = null) : SingletonEntity() {

    val presentation: String? by readOnlyDelegate { group.presentation }
    /**
     * The toList call returns a fresh list, so the group's own collection is not handed out.
     */
    val values: List<Int> by readOnlyDelegate { group.values.toList() }

    /**
     * The null check throws NullPointerException on first read rather than at construction.
     */
    @get:JsonIgnore
    private val group: GroupJson
        get() = _group ?: throw NullPointerException("Not initialized with json group")
}
