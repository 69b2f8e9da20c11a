// Stand-in for the host's application helpers (jetbrains.charisma.main).
package jetbrains.charisma.main

import jetbrains.charisma.persistent.Principal
import jetbrains.exodus.entitystore.Entity

/** Marks a bean that lives in the application's local scope; the stand-in host has one scope. */
@Target(AnnotationTarget.CLASS)
annotation class LocalScoped

object PrincipalManager {
    fun setTemporaryServerPrincipal(user: Entity) = Principal.serverPrincipal.set(user)
    fun unsetTemporaryServerPrincipal() = Principal.serverPrincipal.remove()
}

val principalManager get() = PrincipalManager

fun <T> Iterable<T>?.isNotEmpty(): Boolean = this != null && iterator().hasNext()

@JvmName("isNotEmptyOf")
fun isNotEmpty(it: Iterable<*>?): Boolean = it.isNotEmpty()

/** Runs [block] with URLs made relative to the servlet root; the stand-in host serves at the root. */
fun <T> doInRootServletUrl(block: () -> T): T = block()

/** A nullable Long property of a REST entity. */
fun long_nullable() = jetbrains.gap.resource.metadata.long_nullable()

fun long_nullable(thisRef: jetbrains.gap.resource.Entity) = jetbrains.gap.resource.metadata.long_nullable(thisRef)

/** Makes the REST resources of child entities; the stand-in REST framework serves them through their parent. */
class ChildResourceFactory
