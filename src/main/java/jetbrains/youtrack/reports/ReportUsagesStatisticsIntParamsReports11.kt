package jetbrains.youtrack.reports

import jetbrains.youtrack.reports.impl.XdReport
import kotlin.jvm.internal.MutablePropertyReference1Impl

/**
 * Reference to XdReport.hidden with its getter returning Boolean.
 */
private object ReportUsagesStatisticsIntParamsReports11 : MutablePropertyReference1Impl(XdReport::class, "hidden", "getHidden()Z")
