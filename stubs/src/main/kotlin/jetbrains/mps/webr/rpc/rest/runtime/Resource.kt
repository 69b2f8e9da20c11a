// Stand-in for the host's old REST framework (jetbrains.mps.webr.rpc.rest.runtime): the start serves the JAX-RS root
// resources implementing Resource under /rest; a parameter annotated @Transformer("name") gets the value the host's
// transformer bean of that name makes of the path text (jetbrains.youtrack.host.HostTransformers).
package jetbrains.mps.webr.rpc.rest.runtime

interface Resource

@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class Transformer(val value: String)
