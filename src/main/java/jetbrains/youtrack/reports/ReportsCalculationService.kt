/*
 * Schedules report calculations as background jobs and tracks their progress. It keeps at most one
 * monitor per report in a shared concurrent map. scheduleCalculation registers a monitor, then
 * queues a job that runs the executor inside a transient-store transaction. When the job finishes,
 * its handler removes that monitor only if it is still the registered one. progressOf reads the
 * same map.
 */
package jetbrains.youtrack.reports

import java.util.concurrent.ConcurrentHashMap

import jetbrains.charisma.persistent.CharismaJob
import jetbrains.exodus.core.execution.Job
import jetbrains.exodus.core.execution.JobHandler
import jetbrains.exodus.core.execution.JobProcessor
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.reports.impl.XdReport

import mu.KLogging

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service("reportsCalculationService")
open class ReportsCalculationService {

  @Autowired
  private lateinit var reportsCalculationExecutor: ReportsCalculationExecutor

  companion object : KLogging() {
    /**
     * Shared by all instances. Because it is keyed by report, progressOf sees at most one monitor
     * per report.
     */
    internal val MONITORS = ConcurrentHashMap<XdReport<*>, ReportCalculationMonitor>()
    private const val DEFAULT_TIMEOUT = 300000L
    /**
     * Re-read from the system property on every access, falling back to 300000 ms when the
     * property is unset.
     */
    internal val TIMEOUT get() = java.lang.Long.getLong("jetbains.youtrack.reportCancellingPolicyTimeout", DEFAULT_TIMEOUT)
    /**
     * Start time of the calculation running on the current thread, set and cleared around each job
     * execution.
     */
    internal val START_TIME = ThreadLocal<Long?>()
  }

  private val reportJobProcessor: JobProcessor
    get() = ServiceLocator.getBean("reportJobProcessor") as JobProcessor

  open fun scheduleCalculation(report: XdReport<*>, forced: Boolean) {
    // Null means an unforced call found a calculation already registered, so no second job is
    // queued.
    val monitor = createNewMonitor(report, forced) ?: return

    reportJobProcessor.queue(newCalculationJob(report, monitor))
  }

  // Returns null when a calculation for the report is already registered and must not be replaced
  fun createNewMonitor(report: XdReport<*>, dropOld: Boolean): ReportCalculationMonitor? {
    val newMonitor = ReportCalculationMonitorImpl(report)
    // Forced: replaces any existing monitor. The older job keeps running, but its conditional
    // remove will not drop this newer entry.
    if (dropOld) {
      MONITORS[report] = newMonitor
    } else {
      // putIfAbsent is atomic, so of two concurrent unforced calls only one registers and
      // schedules.
      if (MONITORS.putIfAbsent(report, newMonitor) != null) return null
    }
    return newMonitor
  }

  private fun newCalculationJob(report: XdReport<*>, monitor: ReportCalculationMonitor): Job {
    val calculationJob = object : CharismaJob(report.entity) {
      override fun execute() {
        try {
          START_TIME.set(System.currentTimeMillis())
          DnqUtils.getTransientStore().transactional {
            reportsCalculationExecutor.executeCalculation(monitor)
          }
        } finally {
          // Cleared in finally so a pooled worker thread keeps no stale start time, even when the
          // calculation throws.
          START_TIME.remove()
        }
      }
    }
    calculationJob.registerJobFinishedHandler(object : JobHandler() {
      override fun handle(job: Job) {
        // Clears the report's entry when the job finishes, so a later unforced call can schedule
        // again; a newer monitor registered by a forced call stays.
        MONITORS.remove(report, monitor)
      }
    })
    return calculationJob
  }

  fun progressOf(report: XdReport<*>): Int {
    val monitor = MONITORS[report]
    // -1 when nothing is registered, for example before scheduling or after the job's finish
    // handler ran.
    return monitor?.progress ?: -1
  }

}
