package jetbrains.youtrack.reports.impl.gantt

import jetbrains.youtrack.persistent.XdIssue

/**
 * Issues render as their readable id; anything else uses toString.
 */
internal fun Any.toId(): String = (this as? XdIssue)?.idReadable ?: this.toString()
