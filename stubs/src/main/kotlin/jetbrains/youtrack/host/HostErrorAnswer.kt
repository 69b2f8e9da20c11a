// Stand-in for the host's REST error answer: a failed request's WebApplicationException answers its status with its message.
package jetbrains.youtrack.host

import javax.ws.rs.WebApplicationException
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import org.springframework.stereotype.Component

@Component
class HostErrorAnswer : ExceptionMapper<WebApplicationException>, HostJaxRsProvider {
    override fun toResponse(e: WebApplicationException): Response = e.response.takeIf { it.status < 400 || it.hasEntity() }
            ?: Response.fromResponse(e.response).entity(e.message).type(MediaType.TEXT_PLAIN_TYPE).build()
}
