/*
 * Plain data record for one logged work entry: issue, author, type, date, duration and estimation.
 */
package jetbrains.youtrack.reports.impl.time

data class LoggedWorkItem(
    var description: String?,
    var duration: Int,
    var estimation: Int,
    var issueId: String,
    var issueSummary: String?,
    var authorName: String,
    var authorLogin: String,
    var type: String?,
    var date: String
)
