// The stand-in host's JSON mapper for REST answers.
package jetbrains.youtrack.host

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule

object HostJson {
    val mapper: ObjectMapper = ObjectMapper().registerModule(KotlinModule.Builder().build())

    object Resolver : javax.ws.rs.ext.ContextResolver<ObjectMapper> {
        override fun getContext(type: Class<*>?) = mapper
    }
}
