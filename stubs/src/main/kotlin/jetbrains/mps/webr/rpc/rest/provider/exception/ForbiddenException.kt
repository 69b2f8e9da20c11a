// Stand-in for the host's old REST "forbidden" answer (jetbrains.mps.webr.rpc.rest.provider.exception): 403 with the
// message as {"error": message}.
package jetbrains.mps.webr.rpc.rest.provider.exception

import javax.ws.rs.WebApplicationException
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

class ForbiddenException(message: String) : WebApplicationException(message,
        Response.status(Response.Status.FORBIDDEN).entity(mapOf("error" to message)).type(MediaType.APPLICATION_JSON_TYPE).build())
