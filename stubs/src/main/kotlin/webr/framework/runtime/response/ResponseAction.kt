// Stand-in for the host's web framework response action (webr.framework.runtime.response).
package webr.framework.runtime.response

import javax.servlet.http.HttpServletResponse

/** Writes a response when the framework runs it. */
fun interface ResponseAction {
    fun doAction(response: HttpServletResponse)
}
