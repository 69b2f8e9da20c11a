// Stand-in for the host REST layer's answer to a change its entities' validation rejects: 400 with the message.
package jetbrains.youtrack.host

import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException
import org.springframework.stereotype.Component
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import javax.ws.rs.ext.Provider

@Component
@Provider
class ValidationErrors : ExceptionMapper<DataIntegrityViolationException>, HostJaxRsProvider {
    override fun toResponse(e: DataIntegrityViolationException): Response = Response.status(Response.Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON_TYPE)
            .entity(ObjectMapper().writeValueAsString(mapOf("error" to "Bad Request", "error_description" to e.message))).build()
}
