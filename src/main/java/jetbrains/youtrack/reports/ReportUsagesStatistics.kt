/*
 * Builds usage counters for reports that are not hidden. It counts how many are shared or have a
 * query, and how many use each chart presentation, summed across flat, transition and matrix
 * reports.
 */
package jetbrains.youtrack.reports

import java.util.concurrent.atomic.AtomicInteger
import jetbrains.charisma.statistics.StatisticsCommonParamsProvider
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.distribution.flat.FlatDistributionReportPresentation
import jetbrains.youtrack.reports.impl.distribution.flat.XdFlatDistributionReport
import jetbrains.youtrack.reports.impl.distribution.matrix.XdMatrixReport
import jetbrains.youtrack.reports.impl.distribution.matrix.gap.IssueReportPresentation
import jetbrains.youtrack.reports.impl.distribution.transition.XdAbstractTransitionReport
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import kotlinx.dnq.query.size
import org.springframework.stereotype.Service

@Service
public class ReportUsagesStatistics : StatisticsCommonParamsProvider {
    override val intParams: Map<String, Int>
        get() {
            val result = hashMapOf<String, Int>()

            // The filter is built once and reused by each later transactional block, so every
            // counter covers the same non-hidden reports.
            val reports: XdQuery<XdReport<*>> = DnqUtils.getTransientStore().transactional {
                XdReport.all().query(XdReport<*>::hidden eq false)
            }
            result.putAll(DnqUtils.getTransientStore().transactional {
                mapOf<String, Int>(
                    "shared" to reports.query(XdReport<*>::visibleTo ne null).size(),
                    "agg" to reports.query(XdReport<*>::query ne null).size()
                )
            })

            // Tallies are keyed by enum ordinal and matched against each report's presentation
            // value, so a value outside the ordinals makes the !! lookup throw. The transition
            // tally reuses the flat presentation enum for its keys.
            val flatPresentations = FlatDistributionReportPresentation.values().associate { it.ordinal to AtomicInteger(0) }
            val transitionPresentations = FlatDistributionReportPresentation.values().associate { it.ordinal to AtomicInteger(0) }
            val matrixPresentations = IssueReportPresentation.values().associate { it.ordinal to AtomicInteger(0) }
            DnqUtils.getTransientStore().transactional {
                reports.asSequence().forEach {
                    // Branches are tried in order, so a report matching more than one type is
                    // counted only under the first. Reports of any other type are not counted.
                    when (it) {
                        is XdAbstractTransitionReport -> {
                            transitionPresentations[it.presentation]!!.incrementAndGet()
                        }
                        is XdFlatDistributionReport -> {
                            flatPresentations[it.presentation]!!.incrementAndGet()
                        }
                        is XdMatrixReport -> {
                            matrixPresentations[it.presentation]!!.incrementAndGet()
                        }
                    }
                }
            }
            // Ordinal 1 is reported as matrix or pie, and ordinal 0 as bar. For example, two flat
            // reports and one transition report at 1 give presentationPie 3, while one report of
            // each kind at 0 gives presentationBar 3.
            result.putAll(mapOf(
                "presentationMatrix" to matrixPresentations[1]!!.get(),
                "presentationPie" to flatPresentations[1]!!.get() + transitionPresentations[1]!!.get(),
                "presentationBar" to matrixPresentations[0]!!.get() + flatPresentations[0]!!.get() + transitionPresentations[0]!!.get()
            ))

            return result
        }
}
