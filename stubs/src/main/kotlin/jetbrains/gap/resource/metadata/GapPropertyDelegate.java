// Stand-in for the host REST framework's property delegate contract (a Java interface, so that implementations may
// take a nullable or a non-null value).
package jetbrains.gap.resource.metadata;

import kotlin.reflect.KProperty;

public interface GapPropertyDelegate<R, V> {
    V getValue(R thisRef, KProperty<?> property);

    void setValue(R thisRef, KProperty<?> property, V value);
}
