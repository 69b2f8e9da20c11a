/*
 * Picks the line grouping for a time report from the current request and builds the data view from
 * logged-work JSON.
 */
package jetbrains.youtrack.reports.impl.time

import org.springframework.stereotype.Service
import webr.framework.controller.BaseApplication

@Service
internal class TimeReportService {

    fun newDataView(report: XdTimeReport, json: LoggedWorkJson): TimeReportDataView {
        return newDataView(report, findGrouping(report), json)
    }

    fun newDataView(report: XdTimeReport, lineFactoryId: String?, json: LoggedWorkJson): TimeReportDataView {
        // Any non-null anotherGroupBy counts as work-item grouping.
        val workItemGrouping = report.anotherGroupBy != null

        return TimeReportDataView.of(lineFactoryId, workItemGrouping, json)
    }

    fun findGrouping(entity: XdTimeReport): String? {
        // The perUser parameter applies only when the secondary grouping is not by work author;
        // with no request or parameter it is false.
        val perUser: Boolean = if (entity.anotherGroupBy != XdTimeReportGroupType.WORK_AUTHOR)
            BaseApplication.getRequest()?.getParameter("perUser")?.toBoolean() ?: false
        else false

        // Per-user takes precedence over the line parameter, and the result is null when there is
        // no request.
        return if (perUser) jetbrains.youtrack.reports.impl.time.ByUserGrouping.id else BaseApplication.getRequest()
            ?.getParameter("line")
    }

}
