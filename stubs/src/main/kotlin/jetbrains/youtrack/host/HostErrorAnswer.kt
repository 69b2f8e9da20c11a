// Stand-in for the host REST layer's answers to failed requests: a WebApplicationException's status with its message,
// and 400 with the message for a change its entities' validation rejects.
package jetbrains.youtrack.host

import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException
import javax.ws.rs.WebApplicationException
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import org.springframework.stereotype.Component

@Component
class HostErrorAnswer : ExceptionMapper<WebApplicationException>, HostJaxRsProvider {
    override fun toResponse(e: WebApplicationException): Response = e.response.takeIf { it.status < 400 || it.hasEntity() }
            ?: errorAnswer(Response.fromResponse(e.response), e.response.statusInfo, e.message)
}

@Component
class ValidationErrors : ExceptionMapper<DataIntegrityViolationException>, HostJaxRsProvider {
    override fun toResponse(e: DataIntegrityViolationException): Response =
            errorAnswer(Response.status(Response.Status.BAD_REQUEST), Response.Status.BAD_REQUEST, e.message)
}

/** [response] as JSON: {"error": the reason of [status], "error_description": [message]}. */
private fun errorAnswer(response: Response.ResponseBuilder, status: Response.StatusType, message: String?): Response = response
        .type(MediaType.APPLICATION_JSON_TYPE).entity(ObjectMapper().writeValueAsString(mapOf("error" to status.reasonPhrase, "error_description" to message))).build()
