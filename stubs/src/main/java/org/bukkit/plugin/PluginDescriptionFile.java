/* Stand-in for the game server's PluginDescriptionFile: what a plug-in's plugin.yml says. */
package org.bukkit.plugin;

import java.util.Map;

public record PluginDescriptionFile(Map<String, Object> yaml) {
    public String getName() { return String.valueOf(yaml.get("name")); }
    public String getVersion() { return String.valueOf(yaml.get("version")); }
    public String getMain() { return String.valueOf(yaml.get("main")); }
    public Map<?, ?> section(String key) { return yaml.get(key) instanceof Map<?, ?> m ? m : Map.of(); }
}
