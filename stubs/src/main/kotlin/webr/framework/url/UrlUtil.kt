// Stand-in for the host's web framework URL helper (webr.framework.url): the application's root URI, and the URL of
// an HTML page template ("Issue" with issueId DEMO-1 gives <root>issue/DEMO-1).
package webr.framework.url

import jetbrains.mps.webr.runtime.uri.QueryParameter
import webr.framework.controller.BaseApplication

object UrlUtil {
    /** The root of the current request's application ("scheme://host:port/context/"); "/" outside a request. */
    @JvmStatic
    fun getRootURI(): String = BaseApplication.getRequest()?.let { "${it.scheme}://${it.serverName}:${it.serverPort}${it.contextPath}/" } ?: "/"

    /** The page of [template]; the parameter named [paramName] is the last path segment, the others the query. */
    @JvmStatic
    fun getHtmlTemplateUri(template: String, paramName: String, vararg params: QueryParameter): String {
        val path = params.filter { it.name == paramName }.joinToString("") { "/" + it.value }
        val query = params.filter { it.name != paramName }.joinToString("&") { "${it.name}=${it.value}" }
        return getRootURI() + template.lowercase() + path + (if (query.isEmpty()) "" else "?$query")
    }
}
