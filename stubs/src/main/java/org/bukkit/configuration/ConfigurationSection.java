/*
 * Stand-in for the game server's configuration sections: nested maps read and written by dotted
 * paths, with typed getters that fall back to a default.
 */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.ItemStack;

public class ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();

    public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(deep ? getValues(true).keySet() : map.keySet()); }
    /** Deep values list nested sections as sections, followed by their own values under dotted keys. */
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> { out.put(k, v); if (deep && v instanceof ConfigurationSection s) s.getValues(true).forEach((k2, v2) -> out.put(k + "." + k2, v2)); });
        return out;
    }
    /**
     * An empty path is looked up as an ordinary key, where Bukkit returns the section itself.
     */
    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) return map.get(path);
        return map.get(path.substring(0, dot)) instanceof ConfigurationSection s ? s.get(path.substring(dot + 1)) : null;
    }
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) { if (value == null) map.remove(path); else map.put(path, value); return; }
        Object child = map.get(path.substring(0, dot));
        if (!(child instanceof ConfigurationSection)) { if (value == null) return; child = new ConfigurationSection(); map.put(path.substring(0, dot), child); }
        ((ConfigurationSection) child).set(path.substring(dot + 1), value);
    }
    public ConfigurationSection getConfigurationSection(String path) { return get(path) instanceof ConfigurationSection s ? s : null; }
    public String getString(String path) { return getString(path, null); }
    public String getString(String path, String def) { Object v = get(path); return v == null ? def : v.toString(); }
    public int getInt(String path) { return getInt(path, 0); }
    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    public long getLong(String path) { return getLong(path, 0); }
    public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }
    public double getDouble(String path) { return getDouble(path, 0); }
    public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }
    public boolean getBoolean(String path) { return getBoolean(path, false); }
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }
    /**
     * Every element, including nulls and nested maps, is turned to text here, where Bukkit keeps
     * only strings and primitive wrappers.
     */
    public List<String> getStringList(String path) { return get(path) instanceof List<?> l ? l.stream().map(String::valueOf).toList() : new ArrayList<>(); }
    public ItemStack getItemStack(String path) { return get(path) instanceof ItemStack i ? i : null; }
}
