/*
 * Common base that makes report data types DelegateProviders typed to ReportData.
 */
package jetbrains.youtrack.reports.impl.gap

import jetbrains.gap.resource.metadata.DelegateProvider

abstract class ReportData : DelegateProvider<ReportData>()
