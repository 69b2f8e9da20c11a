// Stand-in for the host's old REST security (jetbrains.charisma.rest): a request without a signed-in user (the guest)
// is refused with 401; @RedirectUnauthorized marks resources whose browser callers the host sends to its login page.
package jetbrains.charisma.rest

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security
import javax.ws.rs.NotAuthorizedException
import javax.ws.rs.core.HttpHeaders
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

object IsLoggedInSecurityConstraint {
    @JvmStatic
    fun check() {
        if (security.isGuest(loggedInUser)) throw NotAuthorizedException(Response.status(Response.Status.UNAUTHORIZED)
                .header(HttpHeaders.WWW_AUTHENTICATE, "Basic realm=\"host\"").entity(mapOf("error" to "You are not logged in"))
                .type(MediaType.APPLICATION_JSON_TYPE).build())
    }
}

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class RedirectUnauthorized
