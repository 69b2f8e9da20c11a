// Stand-in for the host REST framework's element resource: GET, POST (update) and DELETE of one entity of a root
// resource (a Java class: subclasses override getEntity(), callers read it as a property).
package jetbrains.gap.resource.components.impl.entity;

import com.fasterxml.jackson.databind.JsonNode;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import jetbrains.gap.resource.Entity;
import jetbrains.youtrack.gaprest.db.DatabaseEntity;
import jetbrains.youtrack.gaprest.db.resource.GapRest;
import jetbrains.youtrack.gaprest.db.resource.XodusRootEntitySequenceResource;

public class RootSequenceElementResource<T extends DatabaseEntity> {
    private final T element;
    private final XodusRootEntitySequenceResource<T> parent;

    public RootSequenceElementResource(T element, XodusRootEntitySequenceResource<T> parent) {
        this.element = element;
        this.parent = parent;
    }

    public Entity getEntity() {
        return element;
    }

    @GET
    @Produces("application/json")
    public JsonNode get(@QueryParam("fields") String fields) {
        return GapRest.INSTANCE.get(getEntity(), fields);
    }

    @POST
    @Consumes("application/json")
    @Produces("application/json")
    public JsonNode update(String body, @QueryParam("fields") String fields) {
        return GapRest.INSTANCE.update(element, body, fields);
    }

    @DELETE
    public void delete() {
        GapRest.INSTANCE.delete(element);
    }
}
