// Stand-in for the host's core services (jetbrains.charisma.persistent): the signed-in user, security, jobs and
// constraints, computed from the host data.
package jetbrains.charisma.persistent

import jetbrains.exodus.core.execution.Job
import jetbrains.exodus.database.exceptions.UserConstraintValidationException
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import jetbrains.youtrack.persistent.readableProjects
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.first
import kotlinx.dnq.toXd

/** The user of the current request or job: sign-in stand-in, set from the request's HTTP Basic login. */
object Principal {
    val requestUser = ThreadLocal<Entity?>()
    val serverPrincipal = ThreadLocal<Entity?>()

    val guest: XdUser get() = XdUser.filter { it.isGuest eq true }.first()
}

fun getLoggedInUserOrNull(): Entity? = Principal.serverPrincipal.get() ?: Principal.requestUser.get()

val loggedInUser: Entity get() = getLoggedInUserOrNull() ?: Principal.guest.entity

val xdAllUsersGroup: XdUserGroup get() = XdUserGroup.filter { it.allUsers eq true }.first()

object Security {
    fun isGuest(user: Entity) = user.toXd<XdUser>().isGuest

    fun getProjects(user: Entity, permission: Permission, flag: Boolean): Iterable<Entity> = when (permission) {
        Permission.READ_ISSUE -> readableProjects(user.toXd()).map { it.entity }
        else -> if (user.toXd<XdUser>().hasPermission(permission)) XdProject.all().asSequence().map { it.entity }.toList() else emptyList()
    }
}

val security get() = Security

fun XdUser.hasPermission(permission: Permission) =
        allGroups.any { g -> g.permissions.orEmpty().split(',').any { it.trim() == permission.name } }

abstract class CharismaJob(val entity: Entity) : Job()

object Constraints {
    private val forbidden = Regex("[/\\\\?#%&]")

    fun assertNoForbiddenPathChars(entity: Entity, propertyName: String, displayName: String) {
        val value = entity.getProperty(propertyName) as String? ?: return
        if (forbidden.containsMatchIn(value)) throw UserConstraintValidationException("$displayName should not contain characters / \\ ? # % &")
    }
}

object SearchParser {
    fun parse(projects: Iterable<Entity>?, query: String?, context: jetbrains.charisma.smartui.persistent.Context): jetbrains.charisma.smartui.parser.search.IParseResult =
            jetbrains.charisma.smartui.parser.search.ParseResult(query, projects?.toList())
}

val parser get() = SearchParser
