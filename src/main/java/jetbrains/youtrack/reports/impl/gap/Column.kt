/*
 * Presents one report column as a REST entity whose properties are computed on each read from the
 * ColumnJson and Report passed to the constructor. Both constructor arguments are optional. The
 * private data and report accessors throw when the one they need is missing, so a column built
 * without them fails only when such a property is read. The two query properties combine the
 * report entity's projects link with the column's query string inside doInRootServletUrl.
 */
package jetbrains.youtrack.reports.impl.gap

import com.fasterxml.jackson.annotation.JsonIgnore
import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import jetbrains.charisma.main.doInRootServletUrl
import jetbrains.charisma.persistence.customfields.FieldStyle
import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.hubUuidResolver
import jetbrains.charisma.smartui.watchFolder.SpecialFolders
import jetbrains.gap.resource.Entity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.reports.impl.distribution.ColumnJson

open class Column(
        @JsonIgnore private val _data: ColumnJson? = null,
        @JsonIgnore private val _report: Report<*>? = null
) : Entity() {
    /**
     * The id is always the empty string; it does not depend on data or report.
     */
    override val id: String
        get() = ""

    /**
     * Reading this needs both data and report, so it throws if either was not supplied.
     */
    val queryUrl: String
        get() = doInRootServletUrl {
            SpecialFolders.getUrl(
                    AssociationSemantics.getToMany(report.entity, "projects"),
                    data.queryString
            )
        }

    val issuesQuery: String?
        get() = doInRootServletUrl {
            SpecialFolders.getFullQuery(
                    AssociationSemantics.getToMany(report.entity, "projects"),
                    data.queryString
            )
        }

    val size: Int
        get() = data.size

    val name: String
        get() = data.displayName

    val index: Int
        get() = data.index

    val naturalSortIndex: Int
        get() = data.naturalSortIndex

    val colorIndex: FieldStyle
        get() = FieldStyle(data.colorIndex)

    val avatarUrl: String?
        get() = data.avatarUrl

    /**
     * Resolves the user behind userRingId and wraps it as a User. Any exception, including the one
     * from !! when resolution returns null, is caught by runCatching and yields null.
     */
    val user: User?
        get() {
            if (data.userRingId != null) return kotlin.runCatching {
                XodusDatabase.wrap(
                        User::class.java,
                        hubUuidResolver.resolveUser(data.userRingId)!!
                )
            }.getOrNull()
            else return null
        }

    /**
     * Every data-backed property reads through here, so the NullPointerException surfaces on first
     * access, not at construction.
     */
    @get:JsonIgnore
    private val data: ColumnJson
        get() = _data ?: throw NullPointerException("Not initialized with data")
    @get:JsonIgnore
    private val report: Report<*>
        get() = _report ?: throw NullPointerException("Not initialized with report")
}
