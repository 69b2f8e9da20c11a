// Stand-in for the host's URL parameter (jetbrains.mps.webr.runtime.uri), see webr.framework.url.UrlUtil.
package jetbrains.mps.webr.runtime.uri

class QueryParameter(val name: String, val value: String)
