// Stand-in for the entity DSL's link delete policies (kotlinx.dnq.link).
package kotlinx.dnq.link

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdLinkDelegate
import kotlin.reflect.KProperty1

enum class OnDeletePolicy { CASCADE, CLEAR, FAIL }

fun <R : XdEntity, P : XdEntity> xdParent(opposite: KProperty1<P, R?>): XdLinkDelegate<R, P> = kotlinx.dnq.xdParent(opposite)
