package jetbrains.youtrack.reports

/**
 * Worker threads of the report job processor; a JVM system property of that name overrides it.
 */
val reportThreadCount: Int = Integer.getInteger("jetbrains.youtrack.reportThreadCount", 2)
