// Stand-in for the host REST layer's answer to a failed request's WebApplicationException: its status with its message.
package jetbrains.youtrack.host

import com.fasterxml.jackson.databind.ObjectMapper
import javax.ws.rs.WebApplicationException
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import org.springframework.stereotype.Component

@Component
class HostErrorAnswer : ExceptionMapper<WebApplicationException>, HostJaxRsProvider {
    override fun toResponse(e: WebApplicationException): Response = e.response.takeIf { it.status < 400 || it.hasEntity() }
            ?: Response.fromResponse(e.response).type(MediaType.APPLICATION_JSON_TYPE).entity(ObjectMapper().writeValueAsString(
                    mapOf("error" to e.response.statusInfo.reasonPhrase, "error_description" to e.message))).build()
}
