// The stand-in host's old REST parameter transformers: a parameter annotated @Transformer("name") is made from its
// text by the HostTransformer bean of that name; "reportById" gives the report with that entity id (404 otherwise).
package jetbrains.youtrack.host

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.entitystore.InMemoryEntityStore
import jetbrains.mps.webr.rpc.rest.runtime.Transformer
import jetbrains.springframework.configuration.runtime.ServiceLocator
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModel
import kotlinx.dnq.toXd
import org.springframework.stereotype.Component
import java.lang.reflect.Type
import javax.ws.rs.NotFoundException
import javax.ws.rs.ext.ParamConverter
import javax.ws.rs.ext.ParamConverterProvider

interface HostTransformer {
    fun transform(value: String): Any
}

@Component
class HostTransformers : ParamConverterProvider, HostJaxRsProvider {
    override fun <T : Any?> getConverter(rawType: Class<T>, genericType: Type?, annotations: Array<out Annotation>): ParamConverter<T>? {
        val name = annotations.filterIsInstance<Transformer>().firstOrNull()?.value ?: return null
        return object : ParamConverter<T> {
            override fun fromString(value: String): T = rawType.cast((ServiceLocator.getBean(name) as HostTransformer).transform(value))
            override fun toString(value: T): String = (value as XdEntity).xdId
        }
    }
}

@Component("reportById")
class ReportById : HostTransformer {
    override fun transform(value: String): Any {
        val entity = runCatching { InMemoryEntityStore.entity(TransientStoreSession().toEntityId(value)) }.getOrNull()
        if (entity == null || entity.type !in XdModel.subtypes("Report")) throw NotFoundException("Report $value not found")
        return entity.toXd<XdEntity>()
    }
}
