// Stand-in for the host REST framework's link delegate base: a property stored as a link of the entity.
package jetbrains.gap.resource.metadata;

import kotlin.reflect.KProperty;

public abstract class LinkDelegate<R, V> implements GapPropertyDelegate<R, V> {
    private final LinkMetaData metaData;

    public LinkDelegate(LinkMetaData metaData) {
        this.metaData = metaData;
    }

    /** The link's name: the metadata's, or the property's. */
    public String name(KProperty<?> property) {
        return metaData.getName() != null ? metaData.getName() : property.getName();
    }
}
