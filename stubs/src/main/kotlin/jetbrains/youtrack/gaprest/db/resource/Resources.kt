// Stand-in for the host's root REST resource over stored entities (jetbrains.youtrack.gaprest.db.resource): GET list,
// GET {id}, POST (create), POST {id} (update), DELETE {id}, and the element's sub-resources.
package jetbrains.youtrack.gaprest.db.resource

import com.fasterxml.jackson.databind.JsonNode
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.GapJson
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.components.impl.entity.RootSequenceElementResource
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.mapping.TypeMapping
import jetbrains.youtrack.gaprest.db.util.save
import jetbrains.youtrack.gaprest.db.util.xdTypeOf
import kotlinx.dnq.XdModel
import javax.ws.rs.Consumes
import javax.ws.rs.ForbiddenException
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam

class ChildEntityResourceFactory
class ChildLinkResourceFactory
class ChildLinkSequenceResourceFactory

object GapRest {
    fun get(entity: Entity, fields: String?): JsonNode = GapJson.write(entity, GapJson.fields(fields))

    fun update(element: DatabaseEntity, body: String, fields: String?): JsonNode {
        if ((element as? Secured)?.canUpdate() == false) throw ForbiddenException("You may not update ${element.id}")
        element.updateFrom(GapJson.read(GapJson.mapper.readTree(body), element::class) as Entity)
        flush()
        return get(element, fields)
    }

    fun delete(element: DatabaseEntity) {
        if ((element as? Secured)?.canUpdate() == false) throw ForbiddenException("You may not delete ${element.id}")
        element.delete()
        flush()
    }
}

@Produces("application/json")
open class XodusRootEntitySequenceResource<T : DatabaseEntity>(val store: TransientEntityStore, val params: Array<Pair<String, Any>>, val typeMapping: TypeMapping) {
    open fun getAll(): Sequence<T> = emptySequence()

    open fun getElementResource(element: T): Any = RootSequenceElementResource(element, this)

    open fun assertUpdateAccess() {}

    @GET
    fun list(@QueryParam("fields") fields: String?, @QueryParam("\$skip") skip: Int?, @QueryParam("\$top") top: Int?): JsonNode =
            GapJson.write(getAll().filter { (it as? Secured)?.canAccess() != false }.drop(skip ?: 0).take(top ?: Int.MAX_VALUE).toList(),
                    GapJson.fields(fields), false)

    @POST
    @Consumes("application/json")
    @Suppress("UNCHECKED_CAST")
    fun create(body: String, @QueryParam("fields") fields: String?): JsonNode {
        assertUpdateAccess()
        val created = (GapJson.read(GapJson.mapper.readTree(body), typeMapping.getSuperType().second.kotlin) as T).save()
        flush()
        return GapRest.get(created, fields)
    }

    @Path("{id}")
    @Suppress("UNCHECKED_CAST")
    fun element(@PathParam("id") id: String): Any {
        val baseType = xdTypeOf(typeMapping.getSuperType().second.kotlin).entityType
        val entity = XodusDatabase.entityById(id)?.takeIf { it.type in XdModel.subtypes(baseType) } ?: throw NotFoundException("Not found: $id")
        val element = typeMapping.wrap(entity) as T
        if ((element as? Secured)?.canAccess() == false) throw ForbiddenException("You may not read $id")
        return getElementResource(element)
    }
}
