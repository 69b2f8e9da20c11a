package jetbrains.youtrack.reports

import jetbrains.youtrack.reports.impl.XdReport
import kotlin.jvm.internal.MutablePropertyReference1Impl

/**
 * Reference to XdReport.query with its getter returning String.
 */
private object ReportUsagesStatisticsIntParams12 : MutablePropertyReference1Impl(XdReport::class, "query", "getQuery()Ljava/lang/String;")
