// Stand-in for the host's old REST transaction filter (jetbrains.mps.webr.rpc.rest.filter.runtime): marks a resource
// whose requests run in a transaction; the stand-in host runs every request in one (jetbrains.youtrack.host.RequestFilter).
package jetbrains.mps.webr.rpc.rest.filter.runtime

@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class Transactional
