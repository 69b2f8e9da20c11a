// Stand-in for the host store's association helpers (com.jetbrains.teamsys.dnq.association).
package com.jetbrains.teamsys.dnq.association

import jetbrains.exodus.entitystore.Entity
import java.io.InputStream

object AssociationSemantics {
    @JvmStatic fun getToOne(e: Entity?, linkName: String): Entity? = e?.getLink(linkName)
    @JvmStatic fun getToMany(e: Entity?, linkName: String): Iterable<Entity> = e?.getLinks(linkName) ?: emptyList()
}

object DirectedAssociationSemantics {
    @JvmStatic fun setToOne(source: Entity, linkName: String, target: Entity?) {
        source.setLink(linkName, target)
    }
}

object PrimitiveAssociationSemantics {
    @Suppress("UNCHECKED_CAST")
    @JvmStatic fun <T> get(e: Entity, propertyName: String, propertyType: Class<T>, nullValue: T?): T? = e.getProperty(propertyName) as T? ?: nullValue

    @JvmStatic fun set(e: Entity, propertyName: String, value: Comparable<*>?, clazz: Class<*>) {
        if (value == null) e.deleteProperty(propertyName) else e.setProperty(propertyName, value)
    }

    @JvmStatic fun getBlob(e: Entity, blobName: String): InputStream? = e.getBlob(blobName)
}
