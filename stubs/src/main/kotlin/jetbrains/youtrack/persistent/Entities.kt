// Stand-in for the host's persistent entities (jetbrains.youtrack.persistent): users, groups, projects and issues
// as the host data file describes them.
package jetbrains.youtrack.persistent

import jetbrains.exodus.database.exceptions.UserConstraintValidationException
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.security.Operation
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdNullableLongProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import org.joda.time.DateTimeZone

class XdUser(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUser>("User", LegacyStoreContainer) {
        fun findByLogin(login: String) = filter { it.login eq login }.firstOrNull()
    }

    var login by xdRequiredStringProp()
    var fullName by xdRequiredStringProp()
    var timeZoneId by xdStringProp()
    var isGuest by xdBooleanProp()
    val groups by xdLink0_N(XdUserGroup)

    val visibleName: String get() = fullName.ifEmpty { login }
    val visibleNameWithLogin: String get() = "$visibleName ($login)"

    val userGroupsExcludingAllUserGroups: XdQuery<XdUserGroup> get() = groups.filter { it.allUsers ne true }

    fun isInGroup(group: XdUserGroup) = group.allUsers || groups.asSequence().any { it == group }

    /** Groups the user belongs to, the all-users group included. */
    val allGroups: Sequence<XdUserGroup> get() = XdUserGroup.filter { it.allUsers eq true }.asSequence() + groups.asSequence()
}

class XdUserGroup(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUserGroup>("UserGroup", LegacyStoreContainer)

    var name by xdRequiredStringProp()
    var allUsers by xdBooleanProp()
    /** Comma list of the permissions the group's members have. */
    var permissions by xdStringProp()
    /** The projects whose issues the group's members read. */
    val projects by xdLink0_N(XdProject)
}

class XdProject(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdProject>("Project", LegacyStoreContainer) {
        fun findByKey(key: String): XdProject? = filter { it.shortName eq key }.firstOrNull()
    }

    var name by xdRequiredStringProp()
    var shortName by xdRequiredStringProp()
}

class XdIssue(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdIssue>("Issue", LegacyStoreContainer)

    var project by xdLink1(XdProject, onTargetDelete = OnDeletePolicy.CASCADE)
    var numberInProject by xdIntProp()
    var summary by xdStringProp()
    var reporter by xdLink0_1(XdUser)
    var created by xdNullableLongProp()
    var updated by xdNullableLongProp()
    var resolved by xdNullableLongProp()
    var isDraft by xdBooleanProp()

    val idReadable: String get() = "${project.shortName}-$numberInProject"

    fun isAccessible(operation: Operation, user: XdUser) = readableProjects(user).contains(project)
}

/** The projects whose issues the user reads: those of his groups. */
fun readableProjects(user: XdUser): Set<XdProject> = user.allGroups.flatMap { it.projects.asSequence() }.toSet()

fun timezone(user: XdUser?): DateTimeZone = user?.timeZoneId?.let { DateTimeZone.forID(it) } ?: DateTimeZone.UTC

@JvmName("userTimezone")
fun XdUser.timezone(): DateTimeZone = timezone(this)

fun userFriendlyFail(message: String): Nothing = throw UserConstraintValidationException(message)

fun userFriendlyFail(message: String, entity: XdEntity): Nothing = throw UserConstraintValidationException(message, entity)
