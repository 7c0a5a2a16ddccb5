/*
 * Stand-in for the game server's YamlConfiguration, on SnakeYAML: sections become nested maps and
 * item stacks maps marked "==: ItemStack", which come back as item stacks when loaded. JSON loads
 * too, being YAML.
 */
package org.bukkit.configuration.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends ConfigurationSection {
    /** A missing or unreadable file gives an empty configuration; an unreadable one is logged. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration y = new YamlConfiguration();
        if (file.exists()) try { y.loadFromString(Files.readString(file.toPath())); }
        catch (IOException e) { Logger.getLogger("Server").severe("Cannot load " + file + ": " + e.getMessage()); }
        return y;
    }
    public void load(Reader reader) throws IOException { loadFromString(new BufferedReader(reader).lines().collect(Collectors.joining("\n"))); }
    /**
     * Bad YAML, or a top level that is not a mapping, throws IOException here, where Bukkit throws
     * InvalidConfigurationException.
     */
    public void loadFromString(String text) throws IOException {
        Object root;
        try { root = new Yaml().load(text); } catch (YAMLException e) { throw new IOException(e.getMessage(), e); }
        map.clear();
        if (root == null) return;
        if (!(root instanceof Map<?, ?> m)) throw new IOException("Top level is not a mapping");
        read(this, m);
    }
    private static void read(ConfigurationSection section, Map<?, ?> from) {
        from.forEach((k, v) -> {
            // Only maps tagged ItemStack are rebuilt as objects, and other serialized types stay
            // plain sections, where Bukkit rebuilds any registered serializable class.
            if (v instanceof Map<?, ?> m && "ItemStack".equals(m.get("=="))) section.set(String.valueOf(k), ItemStack.deserialize(m));
            else if (v instanceof Map<?, ?> m) { ConfigurationSection child = new ConfigurationSection(); read(child, m); section.set(String.valueOf(k), child); }
            else section.set(String.valueOf(k), v);
        });
    }
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(options).dump(plain(this));
    }
    private static Object plain(Object value) {
        if (value instanceof ConfigurationSection s) { Map<String, Object> out = new LinkedHashMap<>(); s.getValues(false).forEach((k, v) -> out.put(k, plain(v))); return out; }
        if (value instanceof ItemStack i) return i.serialize();
        if (value instanceof List<?> l) return l.stream().map(YamlConfiguration::plain).toList();
        return value;
    }
}
