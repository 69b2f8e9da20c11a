/*
 * Spring configuration that registers the built-in table pairing each persistent report type with
 * its Report class. The container is built once as a singleton bean from sixteen pairs, one per
 * built-in report kind: gantt, flat, transition and matrix distributions, per-project and
 * per-assignee counts, verify, fix and resolve rates, average age, resolution time, time,
 * estimation and elka. A new report kind joins this table by adding one more pair of the same
 * shape to the constructor call.
 */
package jetbrains.youtrack.reports

import jetbrains.youtrack.reports.impl.distribution.flat.XdFlatDistributionReport
import jetbrains.youtrack.reports.impl.distribution.flat.XdIssuesPerAssigneeReport
import jetbrains.youtrack.reports.impl.distribution.flat.XdIssuesPerProjectReport
import jetbrains.youtrack.reports.impl.distribution.flat.gap.FlatDistributionReport
import jetbrains.youtrack.reports.impl.distribution.flat.gap.IssuePerAssigneeReport
import jetbrains.youtrack.reports.impl.distribution.flat.gap.IssuePerProjectReport
import jetbrains.youtrack.reports.impl.distribution.matrix.XdMatrixReport
import jetbrains.youtrack.reports.impl.distribution.matrix.gap.MatrixReport
import jetbrains.youtrack.reports.impl.distribution.transition.XdEventTransitionReport
import jetbrains.youtrack.reports.impl.distribution.transition.XdReopenedDistributionReport
import jetbrains.youtrack.reports.impl.distribution.transition.XdVerifiedDistributionReport
import jetbrains.youtrack.reports.impl.distribution.transition.gap.EventTransitionReport
import jetbrains.youtrack.reports.impl.distribution.transition.gap.ReopenedDistributionReport
import jetbrains.youtrack.reports.impl.distribution.transition.gap.VerifiedDistributionReport
import jetbrains.youtrack.reports.impl.elka.XdElkaReport
import jetbrains.youtrack.reports.impl.elka.gap.ElkaReport
import jetbrains.youtrack.reports.impl.estimation.XdEstimationReport
import jetbrains.youtrack.reports.impl.estimation.gap.EstimationReport
import jetbrains.youtrack.reports.impl.gantt.XdGanttReport
import jetbrains.youtrack.reports.impl.gantt.gap.GanttReport
import jetbrains.youtrack.reports.impl.history.interval.XdAverageAgeReport
import jetbrains.youtrack.reports.impl.history.interval.XdResolutionTimeReport
import jetbrains.youtrack.reports.impl.history.interval.gap.AverageAgeReport
import jetbrains.youtrack.reports.impl.history.interval.gap.ResolutionTimeReport
import jetbrains.youtrack.reports.impl.history.rate.XdFixRateReport
import jetbrains.youtrack.reports.impl.history.rate.XdResolveRateReport
import jetbrains.youtrack.reports.impl.history.rate.XdVerifyRateReport
import jetbrains.youtrack.reports.impl.history.rate.gap.FixRateReport
import jetbrains.youtrack.reports.impl.history.rate.gap.ResolveRateReport
import jetbrains.youtrack.reports.impl.history.rate.gap.VerifyRateReport
import jetbrains.youtrack.reports.impl.time.XdTimeReport
import jetbrains.youtrack.reports.impl.time.gap.TimeReport
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class DefaultReportTypesAware {
    /**
     * Spring registers the result under the method name, defaultReportMappingContainer, unless a
     * name is given in the annotation.
     */
    @Bean
    open fun defaultReportMappingContainer(): ReportMappingContainer {
        // The left side of each pair is the companion object of the Xd class, which a class name
        // used as an expression refers to, and the right side is the Java class of the matching
        // Report type, for example XdGanttReport with GanttReport. Names do not always match
        // letter for letter: XdIssuesPerProjectReport pairs with IssuePerProjectReport, so a
        // search by name must allow for that. Keep the pairs one to one, so that no Xd type
        // appears twice with different classes.
        return ReportMappingContainer(
                XdGanttReport to GanttReport::class.java,
                XdFlatDistributionReport to FlatDistributionReport::class.java,
                XdEventTransitionReport to EventTransitionReport::class.java,
                XdReopenedDistributionReport to ReopenedDistributionReport::class.java,
                XdVerifiedDistributionReport to VerifiedDistributionReport::class.java,
                XdMatrixReport to MatrixReport::class.java,
                XdIssuesPerProjectReport to IssuePerProjectReport::class.java,
                XdIssuesPerAssigneeReport to IssuePerAssigneeReport::class.java,
                XdVerifyRateReport to VerifyRateReport::class.java,
                XdFixRateReport to FixRateReport::class.java,
                XdResolveRateReport to ResolveRateReport::class.java,
                XdAverageAgeReport to AverageAgeReport::class.java,
                XdResolutionTimeReport to ResolutionTimeReport::class.java,
                XdTimeReport to TimeReport::class.java,
                XdEstimationReport to EstimationReport::class.java,
                XdElkaReport to ElkaReport::class.java
        )
    }
}
