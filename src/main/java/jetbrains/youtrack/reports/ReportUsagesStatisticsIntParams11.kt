package jetbrains.youtrack.reports

import jetbrains.youtrack.reports.impl.XdReport
import kotlin.jvm.internal.MutablePropertyReference1Impl

/**
 * Reference to XdReport.visibleTo with its getter returning XdUserGroup.
 */
private object ReportUsagesStatisticsIntParams11 : MutablePropertyReference1Impl(XdReport::class, "visibleTo", "getVisibleTo()Ljetbrains/youtrack/persistent/XdUserGroup;")
