// Stand-in of the server (part of the in-memory host), not the real server.
package standin;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Values by key, kept in key order so that serialization is deterministic. */
public final class StandInDataContainer implements PersistentDataContainer {
    final TreeMap<String, Object> values = new TreeMap<>();

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        values.put(key.toString(), type.toPrimitive(value));
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key.toString());
        // A stored value of another type gives null, where the real container throws
        // IllegalArgumentException.
        return type.getPrimitiveType().isInstance(value) ? type.fromPrimitive(type.getPrimitiveType().cast(value)) : null;
    }

    @Override
    public Set<NamespacedKey> getKeys() {
        return Set.copyOf(values.keySet().stream().map(NamespacedKey::fromString).toList());
    }

    StandInDataContainer copy() {
        StandInDataContainer copy = new StandInDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    @Override
    public boolean equals(Object other) { return other instanceof StandInDataContainer that && values.equals(that.values); }

    @Override
    public int hashCode() { return values.hashCode(); }

    @Override
    public String toString() { return values.toString(); }

    Map<String, Object> entries() { return values; }
}
