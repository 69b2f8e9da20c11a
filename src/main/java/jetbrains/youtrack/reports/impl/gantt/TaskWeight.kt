package jetbrains.youtrack.reports.impl.gantt

/**
 * Weight of a task in the scheduling queues. Concrete weights are Comparable to their own kind;
 * TaskWeightsComparator treats any other pair as equal.
 */
interface TaskWeight
