// Stand-in for the host's REST entity of which there is one instance.
package jetbrains.youtrack.gaprest.util

open class SingletonEntity : jetbrains.gap.resource.Entity()
