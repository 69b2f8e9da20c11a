// Stand-in for the host's web framework URL helper (webr.framework.url): the application's root URI.
package webr.framework.url

import webr.framework.controller.BaseApplication

object UrlUtil {
    /** The root of the current request's application ("scheme://host:port/context/"); "/" outside a request. */
    @JvmStatic
    fun getRootURI(): String = BaseApplication.getRequest()?.let { "${it.scheme}://${it.serverName}:${it.serverPort}${it.contextPath}/" } ?: "/"
}
