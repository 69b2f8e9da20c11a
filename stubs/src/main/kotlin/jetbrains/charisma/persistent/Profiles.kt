// Stand-in for the host's current user profile and hub user ids (jetbrains.charisma.persistent): the signed-in
// user's date format and time zone; users by their ring id.
package jetbrains.charisma.persistent

import jetbrains.charisma.keyword.ringId
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.timezone
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd
import org.joda.time.DateTimeZone

class CurrentUser(val user: XdUser) {
    val generalProfile: GeneralProfile get() = GeneralProfile(user)
}

class GeneralProfile(private val user: XdUser) {
    /** The name of the user's date format, stored with the user (see the host data's "userProfiles"). */
    val dateFieldFormat: String? get() = user.entity.getProperty(DATE_FORMAT) as String?
    val timeZone: DateTimeZone get() = timezone(user)

    companion object {
        const val DATE_FORMAT = "dateFieldFormat"
    }
}

val currentUser: CurrentUser get() = CurrentUser(loggedInUser.toXd())

object HubUuidResolver {
    fun resolveUser(ringId: String?): Entity? = XdUser.all().asSequence().firstOrNull { it.ringId == ringId }?.entity
}

val hubUuidResolver get() = HubUuidResolver
