/*
 * The update check against the update server stand-in: it serves port 443 on this machine, and the
 * test JVM finds and trusts it through the settings in pom.xml.
 */
package de.garlanex.recycling;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import example.updates.UpdateServer;

class UpdateCheckTest {
    /**
     * The server re-reads this file on every request, so each test can rewrite it without
     * restarting the server.
     */
    static final Path RELEASES = Path.of("target", "updates", "releases.txt");
    static final String NOTICE = "Update verfügbar: 1.1.0 (Build 5). https://updates.example/recycling";
    @TempDir Path dir;

    /**
     * Started once for the class on port 443, with its keys, trust store and hosts file written
     * beside the releases file.
     */
    @BeforeAll static void server() throws Exception { UpdateServer.start(RELEASES, RELEASES.getParent(), 443); }
    Host start(String release) throws Exception {
        // One release line: plug-in, platforms, Minecraft version, then the given version and
        // build, then the link.
        Files.writeString(RELEASES, "recycling spigot,paper 26.3 " + release + " https://updates.example/recycling\n");
        Host host = new Host(dir); host.start(); return host;
    }
    /**
     * Ticks until done holds or the ticks run out; past 100 ticks each tick also sleeps 20 ms so
     * that the wait spans real time, and done is checked once more for the result.
     */
    static boolean within(Host host, int ticks, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < ticks && !done.getAsBoolean(); i++) { host.ticks(1); if (i > 100) Thread.sleep(20); }
        return done.getAsBoolean();
    }

    @Test void newerReleaseIsLoggedAndToldOnceToOpsAlsoWhenTheyJoin() throws Exception {
        Host host = start("1.1.0 5");
        Player op = host.server.join("Op", true), user = host.server.join("User", false);
        assertTrue(within(host, 400, () -> host.log.contains(NOTICE)));
        // The notice is logged exactly once.
        assertEquals(1, host.log.stream().filter(NOTICE::equals).count());
        assertEquals("§6[Recycling] §e" + NOTICE, op.getMessages().getLast());
        // An op who joins after the notice still gets it within 60 ticks.
        Player late = host.server.join("Spaet", true);
        host.ticks(60);
        assertEquals("§6[Recycling] §e" + NOTICE, late.getMessages().getLast());
        // A second join event for the first op adds no message, and the non-op never hears of the
        // update.
        host.call(new org.bukkit.event.player.PlayerJoinEvent(op)); host.ticks(60);
        assertEquals(1, op.getMessages().size());
        assertTrue(user.getMessages().isEmpty());
    }

    @Test void settingsToggleTurnsTheCheckOffAndOn() throws Exception {
        Host host = start("1.1.0 5");
        Player op = host.server.join("Op", true);
        // Opening the menu and clicking slot 40, then slot 34, turns the check off; a second click
        // on 34 turns it back on.
        host.server.dispatch(op, "recycling"); host.click(op, 40, ClickType.LEFT); host.click(op, 34, ClickType.LEFT);
        assertFalse(within(host, 300, () -> host.log.contains(NOTICE)));
        host.click(op, 34, ClickType.LEFT);
        assertTrue(within(host, 400, () -> host.log.contains(NOTICE)));
    }

    @Test void noNewerReleaseSaysNothing() throws Exception {
        Host host = start("1.0.0 1");
        // Release 1.0.0 build 1 is not newer, so no log line may start with Update.
        assertFalse(within(host, 300, () -> host.log.stream().anyMatch(l -> l.startsWith("Update"))));
    }
}
