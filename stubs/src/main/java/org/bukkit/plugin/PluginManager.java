/*
 * Stand-in for the game server's PluginManager: loads plug-ins from their plugin.yml, enables and
 * disables them, keeps the permission defaults they declare, and calls the @EventHandler methods
 * of registered listeners, of any visibility, in EventPriority order. A handler's exception is
 * logged, as on a real server.
 */
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class PluginManager {
    private record Handler(Listener listener, Method method, EventHandler info, Plugin plugin) {}
    private final Server server;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, String> permissions = new HashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    public PluginManager(Server server) { this.server = server; }
    public JavaPlugin load(File jar) throws Exception { return load(new URLClassLoader(new URL[]{jar.toURI().toURL()}, getClass().getClassLoader()), "plugin.yml"); }
    /** Reads the descriptor from the loader, creates its main class and gives it its data folder. */
    public JavaPlugin load(ClassLoader loader, String descriptor) throws Exception {
        Map<String, Object> yaml;
        try (InputStream in = loader.getResourceAsStream(descriptor)) { yaml = new Yaml().load(in); }
        PluginDescriptionFile description = new PluginDescriptionFile(yaml);
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(server, description, loader, new File(server.root, "plugins/" + description.getName()));
        description.section("permissions").forEach((k, v) -> permissions.put(String.valueOf(k), v instanceof Map<?, ?> m ? String.valueOf(m.get("default")) : "op"));
        plugins.put(description.getName(), plugin);
        return plugin;
    }
    public void enable(JavaPlugin plugin) {
        try { plugin.setEnabled(true); }
        catch (Throwable e) { plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), e); disable(plugin); }
    }
    public void disable(JavaPlugin plugin) {
        if (plugin.isEnabled()) try { plugin.setEnabled(false); } catch (Throwable e) { plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), e); }
        handlers.removeIf(h -> h.plugin == plugin); server.getScheduler().cancelTasks(plugin);
    }
    public void disableAll() { new ArrayList<>(plugins.values()).reversed().forEach(this::disable); }
    public Plugin getPlugin(String name) { return plugins.get(name); }
    public List<JavaPlugin> getPlugins() { return List.copyOf(plugins.values()); }
    /** "true", "false" or "op"; a permission no plugin.yml declares is for operators. */
    public String permissionDefault(String permission) { return permissions.getOrDefault(permission, "op"); }

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Class<?> c = listener.getClass(); c != null; c = c.getSuperclass()) for (Method m : c.getDeclaredMethods()) {
            EventHandler info = m.getAnnotation(EventHandler.class);
            // Handlers later match by isInstance, so one taking a parent event type gets every
            // subtype; Bukkit keys handlers by the event class's own handler list.
            if (info == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true); handlers.add(new Handler(listener, m, info, plugin));
        }
    }
    /**
     * No check that the calling thread suits the event; Bukkit throws when a synchronous event is
     * called off the main thread.
     */
    public void callEvent(Event event) {
        for (Handler h : handlers.stream().filter(h -> h.method.getParameterTypes()[0].isInstance(event)).sorted(Comparator.comparing(h -> h.info.priority())).toList()) {
            if (h.info.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try { h.method.invoke(h.listener, event); }
            catch (InvocationTargetException e) { ((JavaPlugin) h.plugin).getLogger().log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to " + h.plugin.getName(), e.getCause()); }
            catch (IllegalAccessException e) { throw new IllegalStateException(e); }
        }
    }
}
