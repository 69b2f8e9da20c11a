/*
 * Base for estimate values, pairing a raw value string with its display form.
 */
package jetbrains.youtrack.reports.impl.estimation.gap

import jetbrains.gap.resource.Entity

abstract class ValuePresentation : Entity() {
  abstract val value: String
  abstract val presentation: String
}
