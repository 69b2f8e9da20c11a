// Stand-in for the host's marker of REST methods that may write while reading; every request runs in a transaction.
package jetbrains.youtrack.gaprest.filters

@Target(AnnotationTarget.FUNCTION)
annotation class ReadWriteTransactional
