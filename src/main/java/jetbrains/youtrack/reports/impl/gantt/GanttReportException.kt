/*
 * Uses the readable id of an issue, otherwise the payload's toString.
 */
package jetbrains.youtrack.reports.impl.gantt

import jetbrains.youtrack.persistent.XdIssue

internal fun toId(payload: Any?): String = (payload as? XdIssue)?.idReadable ?: payload.toString()
