/* Stand-in for the game server's PersistentDataContainer: typed values under namespaced keys. */
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public final class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    /**
     * A null value is stored; Bukkit rejects it.
     */
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) { values.put(key, value); }
    /**
     * A value of another type reads as null here, while Bukkit throws on the mismatch.
     */
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) { Object v = values.get(key); return type.type().isInstance(v) ? type.type().cast(v) : null; }
    public boolean has(NamespacedKey key, PersistentDataType<?, ?> type) { return get(key, type) != null; }
    public boolean has(NamespacedKey key) { return values.containsKey(key); }
    /** The live values, for copying and saving. */
    public Map<NamespacedKey, Object> values() { return values; }
    public PersistentDataContainer copy() { PersistentDataContainer c = new PersistentDataContainer(); c.values.putAll(values); return c; }
    @Override public boolean equals(Object o) { return o instanceof PersistentDataContainer c && values.equals(c.values); }
    @Override public int hashCode() { return values.hashCode(); }
}
