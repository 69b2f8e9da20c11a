/*
 * Supplies chainable extension functions that set HTTP headers for file downloads: caching off,
 * UTF-8 encoding, content type, and attachment file name.
 */
package jetbrains.youtrack.reports.export

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import javax.servlet.http.HttpServletResponse

interface HttpDataExportTrait {
    fun HttpServletResponse.noCache(): HttpServletResponse = this.apply {
        setHeader("Expires", "0")
        setHeader("Cache-Control", "no-store, no-cache, must-revalidate")
        // addHeader keeps the value set just above, so two Cache-Control headers are sent.
        addHeader("Cache-Control", "post-check=0, pre-check=0")
        setHeader("Pragma", "no-cache")
    }

    fun HttpServletResponse.withUtf8() = this.apply {
        characterEncoding = StandardCharsets.UTF_8.displayName()
    }

    fun HttpServletResponse.withMime(mime: String) = this.apply {
        setHeader("Content-Type", mime)
    }

    fun HttpServletResponse.withAttachment(name: String): HttpServletResponse = this.apply {
        // URLEncoder turns spaces into "+", which is replaced by "%20" for the filename* form. For
        // example, "my report.csv" becomes "my%20report.csv".
        val encodedName = URLEncoder.encode(name, StandardCharsets.UTF_8.displayName()).replace("+", "%20")
        setHeader("Content-Disposition", "attachment;filename=\"$name\"; filename*=UTF-8''$encodedName")
    }
}
