/*
 * Periodically asks a fixed update server whether a newer build of this plugin exists for the
 * detected server platform, and tells the console and operators about it. A timer or a toggle runs
 * check() off the main thread, which downloads the reply and validates it through decode() and
 * UpdateVersion.newer(). The result is handed to the main thread, where publish() stores it and
 * notice() messages each eligible player once per release. A generation counter, bumped by stop()
 * and toggle(), lets results from requests that started earlier be discarded.
 */
package de.garlanex.recycling;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.scheduler.BukkitTask;

final class UpdateChecker implements Listener {
    record Release(String version, long build, String url) {}

    private final RecyclingPlugin app;
    private final String platform;
    private final long installedBuild;
    /**
     * Keeps one check in flight at a time, so a timer tick and a toggle-triggered run cannot
     * overlap.
     */
    private final AtomicBoolean checking = new AtomicBoolean();
    /**
     * Players already told about the current release; it is cleared whenever the release changes,
     * so each admin hears about each release once.
     */
    private final Set<UUID> notified = new HashSet<>();
    private BukkitTask timer;
    private Release available;
    private volatile boolean stopped;
    private volatile boolean active;
    /**
     * check() captures this value before its request and drops the result if stop() or toggle()
     * has changed it since.
     */
    private volatile long generation;

    static Release decode(String body, String plugin, String platform, String installedVersion,
            long installedBuild) throws Exception {
        // Same 32,768 limit that check() applies to the raw bytes.
        if (body == null || body.length() > 32_768) return null;
        body = body.trim();
        if (!body.startsWith("{") || !body.endsWith("}")) return null;
        // The body must be a JSON object, which the YAML loader parses as a flow mapping.
        YamlConfiguration data = new YamlConfiguration();
        data.loadFromString(body);
        // Any mismatch in schema, plugin, the same game-version literal check() sends, or platform
        // list means no release, not an error.
        if (data.getInt("schema") != 1 || !plugin.equals(data.getString("plugin"))
                || !"26.3".equals(data.getString("minecraft"))
                || !data.getStringList("platforms").contains(platform)) return null;
        String version = data.getString("version", "");
        long build = data.getLong("build", 0);
        String url = data.getString("url", "");
        // A malformed URL makes URI.create throw; check() swallows that, so the check simply
        // yields nothing.
        URI uri = URI.create(url);
        // The link must be https on exactly the update host, with no user info and no explicit
        // port, at most 600 chars and free of control characters. Only then does the version
        // comparison decide.
        if (!"https".equals(uri.getScheme()) || !"updates.example".equals(uri.getHost())
                || uri.getUserInfo() != null || uri.getPort() != -1
                || url.length() > 600 || url.chars().anyMatch(c -> c < 32 || c == 127)
                || !UpdateVersion.newer(version, build, installedVersion, installedBuild)) return null;
        return new Release(version, build, url);
    }

    UpdateChecker(RecyclingPlugin app) {
        this.app = app;
        this.active = app.updateCheck;
        String name = Bukkit.getName().toLowerCase(Locale.ROOT);
        boolean paper = name.contains("paper") || name.contains("purpur");
        // The Paper build-info class being loadable also counts as Paper, even when the server
        // name says otherwise.
        try { Class.forName("io.papermc.paper.ServerBuildInfo"); paper = true; }
        catch (ClassNotFoundException ignored) {}
        platform = paper ? "paper" : "spigot";
        long build = 0;
        // A missing or unparsable build resource leaves the build at 0, so any remote build of at
        // least 1 with the same version counts as newer.
        try (InputStream input = app.getResource("update-build.txt")) {
            if (input != null) {
                build = Long.parseLong(new String(input.readAllBytes(), StandardCharsets.UTF_8).trim());
            }
        } catch (Exception ignored) {}
        installedBuild = build;
    }

    void start() {
        Bukkit.getPluginManager().registerEvents(this, app);
        // first check after 5 seconds, then every 6 hours
        timer = Bukkit.getScheduler().runTaskTimerAsynchronously(
                app, this::check, 100L, 20L * 60 * 60 * 6);
    }

    void stop() {
        stopped = true;
        // Invalidates any request already in flight.
        generation++;
        if (timer != null) timer.cancel();
        available = null;
        notified.clear();
    }

    boolean enabled() { return active; }

    void toggle() {
        active = !active;
        app.updateCheck = active;
        generation++;
        available = null;
        notified.clear();
        // Turning checks on starts one immediately instead of waiting for the next timer tick.
        if (active) Bukkit.getScheduler().runTaskAsynchronously(app, this::check);
    }

    private void check() {
        // Returns at once when disabled or when another check already holds the flag.
        if (stopped || !active || !checking.compareAndSet(false, true)) return;
        long requestedGeneration = generation;
        try {
            URI uri = URI.create("https://updates.example/api/updates.php?plugin=recycling"
                    + "&platform=" + platform + "&minecraft=26.3");
            HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
            connection.setConnectTimeout(5_000);
            connection.setReadTimeout(10_000);
            // Redirects are not followed, so a 3xx reply fails the 200 test and ends the check.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "Recycling-UpdateCheck");
            try {
                if (connection.getResponseCode() != 200) return;
                byte[] data;
                try (InputStream input = connection.getInputStream()) {
                    // Reading one byte past the limit detects an oversized body without loading
                    // all of it.
                    data = input.readNBytes(32_769);
                }
                if (data.length > 32_768) return;
                Release release = decode(new String(data, StandardCharsets.UTF_8), "recycling", platform,
                        app.getDescription().getVersion(), installedBuild);
                // Checked again after the network wait and once more on the main thread, because
                // stop() or toggle() may run in between.
                if (stopped || !active || generation != requestedGeneration) return;
                Bukkit.getScheduler().runTask(app, () -> {
                    if (!stopped && active && generation == requestedGeneration) publish(release);
                });
            } finally { connection.disconnect(); }
        } catch (Exception ignored) {
        } finally {
            // Runs after early returns and exceptions too, so a failed check never blocks later
            // ones.
            checking.set(false);
        }
    }

    /**
     * Runs on the main thread. A null release clears the stored one, and a release with the same
     * version and build as before is stored again without announcing it.
     */
    void publish(Release release) {
        if (stopped || !active) return;
        Release old = available;
        available = release;
        if (release == null) { notified.clear(); return; }
        if (old != null && old.version.equals(release.version) && old.build == release.build) return;
        notified.clear();
        app.getLogger().info(Lang.text("Update verfügbar: " + release.version
                + " (Build " + release.build + "). " + release.url));
        for (Player player : Bukkit.getOnlinePlayers()) notice(player);
    }

    void notice(Player player) {
        Release release = available;
        // Only operators or holders of recycling.admin are told. notified.add returns false for a
        // player already told about this release.
        if (stopped || !active || release == null || !(player.isOp()
                || player.hasPermission("recycling.admin")) || !notified.add(player.getUniqueId())) return;
        player.sendMessage("§6[Recycling] §e" + Lang.text("Update verfügbar: " + release.version
                + " (Build " + release.build + "). " + release.url));
    }

    @EventHandler public void join(PlayerJoinEvent event) {
        // Waits 60 ticks, about three seconds, and skips players who have left by then.
        Bukkit.getScheduler().runTaskLater(app, () -> {
            if (!stopped && event.getPlayer().isOnline()) notice(event.getPlayer());
        }, 60L);
    }
}
