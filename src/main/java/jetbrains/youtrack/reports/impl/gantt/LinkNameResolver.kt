package jetbrains.youtrack.reports.impl.gantt

/**
 * Name service for links.
 */
interface LinkNameResolver {
    /**
     * Implementations supply the link names; callers do not hard-code them.
     */
    fun dependencyLinkName(): String
    fun aggregationLinkName(): String
}
