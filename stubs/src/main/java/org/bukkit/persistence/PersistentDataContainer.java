/* Stand-in for the Paper server API: keyed values that a plugin stores on an item. */
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        // The type argument is ignored and the value is stored as given, unlike Paper, which
        // converts it to the type's primitive form.
        values.put(key, value);
    }

    /** The value under the key, or null when there is none of that type. */
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        // A value of another type gives null here, unlike Paper, which throws
        // IllegalArgumentException.
        return type.getComplexType().isInstance(value) ? type.getComplexType().cast(value) : null;
    }

    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return get(key, type) != null;
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PersistentDataContainer container && values.equals(container.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    public Map<String, Object> serialize() {
        Map<String, Object> out = new LinkedHashMap<>();
        values.forEach((key, value) -> out.put(key.toString(), value));
        return out;
    }

    public static PersistentDataContainer deserialize(Map<?, ?> in) {
        PersistentDataContainer container = new PersistentDataContainer();
        in.forEach((key, value) -> container.values.put(NamespacedKey.fromString(key.toString()), value));
        return container;
    }
}
