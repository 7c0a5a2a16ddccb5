/*
 * One test a job for /recycling and its menus (overview, settings, recipe editor and list), for
 * matching items to recipes, Nexo items and the language, then the rules they rest on.
 */
package de.garlanex.recycling;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test starts a fresh host in its own temporary folder with an admin, who unlike the user may
 * change the language, drives the plug-in through /recycling and menu clicks by raw slot, and
 * checks the menu kind, item names, chat replies and the saved YAML files. kind and name read the
 * top inventory of the player's open view, so kind is null whenever no plug-in menu is open there.
 * The language lives in static Lang state, so the after-each hook sets German back; most expected
 * texts are German.
 */
class MenuJobsTest {
    @TempDir Path dir;
    Host host;
    RecyclingPlugin plugin;
    Player admin, user;

    @BeforeEach void start() throws Exception {
        host = new Host(dir); plugin = host.start();
        admin = host.server.join("Admin", true); user = host.server.join("User", false);
    }
    @AfterEach void german() { Lang.use("de"); }
    Menus.Kind kind(Player p) { return Host.view(p) == null ? null : Host.view(p).kind; }
    String name(Player p, int slot) { return Host.top(p).getItem(slot).getItemMeta().getDisplayName(); }
    void home(Player p) { host.server.dispatch(p, "recycling"); }
    static ItemStack named(Material m, String name) { ItemStack i = new ItemStack(m); ItemMeta meta = i.getItemMeta(); meta.setDisplayName(name); i.setItemMeta(meta); return i; }
    static Recipes.Rule rule(Recipes.Mode mode, ItemStack sample) { Recipes.Rule r = new Recipes.Rule(); r.mode = mode; r.sample = sample; r.products.add(new Recipes.Product(new ItemStack(Material.DIAMOND), 1)); return r; }

    @Test void commandOpensOverviewAndAdminsSwitchLanguage() throws Exception {
        List<String> said = new ArrayList<>();
        CommandSender console = new CommandSender() {
            // Granting every permission lets the console past the permission check, so its replies
            // show only the not-a-player, usage and saved branches.
            @Override public boolean hasPermission(String permission) { return true; }
            @Override public void sendMessage(String message) { said.add(message); }
        };
        home(user);
        assertEquals(Menus.Kind.HOME, kind(user));
        // The console is not a player, so it gets no menu, only the hint to use the command as a
        // player.
        host.server.dispatch(console, "recycling");
        // fr is neither de nor en, so the reply is the usage line.
        host.server.dispatch(console, "recycling language fr");
        // The alias sprache and the upper-case EN are both accepted; from here on replies are
        // English, as the saved message already shows.
        host.server.dispatch(console, "recycling sprache EN");
        assertEquals(List.of("Bitte als Spieler /recycling verwenden.", "Verwendung: /recycling language de|en", "Language saved: en"), said);
        assertTrue(host.file("einstellungen.yml").contains("sprache: en"));
        // The user lacks the right to switch and is refused in English, because en is now active.
        host.server.dispatch(user, "recycling language de");
        assertEquals("You don't have permission for that.", user.getMessages().getLast());
        // Switching as a player also leaves the overview open for the admin, as the kind check
        // below shows.
        host.server.dispatch(admin, "recycling language de");
        assertEquals("Sprache gespeichert: de", admin.getMessages().getLast());
        assertEquals(Menus.Kind.HOME, kind(admin));
        // Closing first makes sure the kind check sees only what the command opens; with
        // recycling.use taken away nothing opens and the refusal is German again.
        user.setPermission("recycling.use", false); user.closeInventory(); home(user);
        assertNull(kind(user));
        assertEquals("Dafür fehlt dir die Berechtigung.", user.getMessages().getLast());
    }

    @Test void overviewShowsAdminButtonsAndHandsOutTheOven() {
        home(user);
        // For the plain user slot 29 is only a gray pane, so clicking it hands out no oven and
        // slot 0 stays empty.
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, Host.top(user).getItem(29).getType());
        host.click(user, 29, ClickType.LEFT);
        assertNull(user.getInventory().getItem(0));
        host.click(user, 49, ClickType.LEFT);
        assertNull(kind(user));
        home(admin);
        assertTrue(name(admin, 15).contains("Bedienung"));
        host.click(admin, 29, ClickType.LEFT);
        // With an empty inventory the admin's click puts the oven item into slot 0.
        assertTrue(plugin.isOven(admin.getInventory().getItem(0)));
        // Filling all 36 storage slots leaves no room, so the next oven is dropped into the world
        // as an item entity instead.
        for (int i = 0; i < 36; i++) admin.getInventory().setItem(i, new ItemStack(Material.STONE, 64));
        host.click(admin, 29, ClickType.LEFT);
        assertTrue(plugin.isOven(host.world.getEntitiesByClass(Item.class).iterator().next().getItemStack()));
        Menus.Kind[] opened = {Menus.Kind.EDIT, Menus.Kind.LIST, Menus.Kind.SETTINGS, Menus.Kind.HOME};
        int[] slots = {31, 33, 40, 47};
        // Each pass reopens the overview first, since every click leaves a different menu open.
        for (int i = 0; i < slots.length; i++) { home(admin); host.click(admin, slots[i], ClickType.LEFT); assertEquals(opened[i], kind(admin)); }
        // The last click, slot 47, reopened the overview and left en active, so it is the language
        // switch.
        assertEquals("en", Lang.code());
    }

    @Test void settingsAreClampedSavedAndRestartRunningPasses() throws Exception {
        // A pass with progress 40 is running, so the check below shows that changing a setting
        // restarts it at 0.
        Machine m = host.oven(admin, 0, 0, BlockFace.NORTH); m.progress = 40;
        home(admin); host.click(admin, 40, ClickType.LEFT);
        // Set directly close to the top, so the left click on slot 10 shows the value stops at 100
        // instead of going past it.
        plugin.recoveryPercent = 98;
        host.click(admin, 10, ClickType.LEFT);
        assertEquals("§r§aStandard-Rückgewinnung: 100 %", name(admin, 10));
        assertEquals(0, m.progress);
        host.click(admin, 12, ClickType.RIGHT);
        host.click(admin, 14, ClickType.LEFT);
        // German number format writes 1,25 with a comma; after the switch to English below it
        // reads 1.25.
        assertEquals("§r§aBrennstofffaktor: 1,25", name(admin, 14));
        // These three toggles leave the oven's display entities in the world; only the click on
        // slot 30 removes them, as the next two checks show.
        for (int slot : new int[]{16, 28, 34}) host.click(admin, slot, ClickType.LEFT);
        assertFalse(host.world.getEntities().isEmpty());
        host.click(admin, 30, ClickType.LEFT);
        assertTrue(host.world.getEntities().isEmpty());
        String saved = host.file("einstellungen.yml");
        // Each listed line must appear, so the four toggles and both number changes all reached
        // the file; the failure message names the missing line.
        for (String line : List.of("rueckgewinnung: 100", "sekunden: 3", "brennstofffaktor: 1.25", "oeffentlich: false", "behaelter-schuetzen: false", "gestaltung: false", "update-pruefung: false"))
            assertTrue(saved.contains(line), line);
        // Slot 16 is the public-ovens toggle: after one click ovens are owner-only.
        assertEquals("§r§aÖfen: nur für Besitzer", name(admin, 16));
        // Slot 32 switches the language live, so the settings menu redraws in English.
        host.click(admin, 32, ClickType.LEFT);
        assertEquals("§r§aFuel factor: 1.25", name(admin, 14));
        host.click(admin, 49, ClickType.LEFT);
        assertEquals(Menus.Kind.HOME, kind(admin));
    }

    @Test void editorPicksTemplateAndProductsSavesAndDeletesAfterConfirmation() throws Exception {
        // The raw slots 55 and 56 used below reach these two player slots, as the picked sword and
        // diamond show.
        admin.getInventory().setItem(1, new ItemStack(Material.DIAMOND_SWORD));
        admin.getInventory().setItem(2, new ItemStack(Material.DIAMOND, 2));
        home(admin); host.click(admin, 31, ClickType.LEFT);
        // The sword becomes the template but there is no product yet, so saving on 49 is refused
        // with the hint.
        host.click(admin, 55, ClickType.LEFT);
        host.click(admin, 49, ClickType.LEFT);
        assertEquals("Bitte Eingabe und mindestens eine Rückgabe auswählen.", admin.getMessages().getLast());
        // After slot 22, the pick from slot 56 becomes a product instead of the template, and it
        // keeps one item rather than the stack of two.
        host.click(admin, 22, ClickType.LEFT); host.click(admin, 56, ClickType.LEFT);
        // The three clicks on the product in slot 19 leave its cost at 3.0, which slot 19 shows as
        // a stack of 3.
        host.click(admin, 19, ClickType.RIGHT); host.click(admin, 19, ClickType.RIGHT); host.click(admin, 19, ClickType.SHIFT_RIGHT);
        // Slot 20, then 54 (the admin's empty slot 0) and the clear button on 26 still leave one
        // product in the list.
        host.click(admin, 20, ClickType.LEFT); host.click(admin, 54, ClickType.LEFT); host.click(admin, 26, ClickType.LEFT);
        Recipes.Rule r = Host.view(admin).rule;
        assertEquals(Material.DIAMOND_SWORD, r.sample.getType());
        assertEquals("[Product[item=1 x DIAMOND, cost=3.0]]", r.products.toString());
        assertEquals(3, Host.top(admin).getItem(19).getAmount());
        host.click(admin, 37, ClickType.LEFT);
        assertEquals(Recipes.Mode.MATERIAL, r.mode);
        // With MATERIAL set, these four clicks produce the saved percent 55, seconds 5, condition
        // off and enchantments ignored, checked below.
        for (int slot : new int[]{38, 39, 40, 41}) host.click(admin, slot, ClickType.LEFT);
        host.click(admin, 49, ClickType.LEFT);
        assertEquals("Recyclingrezept gespeichert.", admin.getMessages().getLast());
        assertEquals(Menus.Kind.LIST, kind(admin));
        String saved = host.file("rezepte.yml");
        for (String line : List.of("modus: MATERIAL", "prozent: 55", "sekunden: 5", "zustand: false", "verzauberungen-ignorieren: true", "kosten: 3.0"))
            assertTrue(saved.contains(line), line);
        // Credit is keyed by rule id, a slash and the product index; a share stored under this
        // rule must be gone once the rule is deleted.
        Machine m = host.oven(admin, 0, 0, BlockFace.NORTH); m.credit.put(r.id + "/0", .5);
        host.click(admin, 0, ClickType.LEFT);
        // Clicking the first list entry opens the editor on that rule; oldId keeps the id of the
        // rule being changed.
        assertEquals(r.id, Host.view(admin).oldId);
        host.click(admin, 53, ClickType.LEFT);
        assertEquals(Menus.Kind.DELETE, kind(admin));
        // Confirming on slot 20 drops the rule, the oven's credit for it and its entry in
        // rezepte.yml.
        host.click(admin, 20, ClickType.LEFT);
        assertTrue(plugin.recipes.custom.isEmpty()); assertTrue(m.credit.isEmpty());
        assertFalse(host.file("rezepte.yml").contains("DIAMOND_SWORD"));
        // 49 leaves the list for the overview, 31 opens the editor and 45 leads back to the
        // overview.
        host.click(admin, 49, ClickType.LEFT); host.click(admin, 31, ClickType.LEFT); host.click(admin, 45, ClickType.LEFT);
        assertEquals(Menus.Kind.HOME, kind(admin));
    }

    @Test void recipeListShows45APage() {
        // Offset by one, so list slot i shows Material.values()[i + 1]; 46 rules fill one page of
        // 45 and one more.
        for (int i = 0; i < 46; i++) plugin.recipes.custom.add(rule(Recipes.Mode.GENAU, new ItemStack(Material.values()[i + 1])));
        home(admin); host.click(admin, 33, ClickType.LEFT);
        assertEquals(Material.values()[45], Host.top(admin).getItem(44).getType());
        host.click(admin, 53, ClickType.LEFT);
        assertEquals(Material.values()[46], Host.top(admin).getItem(0).getType());
        // The second page holds only the 46th rule, and the next slot is a gray pane.
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, Host.top(admin).getItem(1).getType());
        // Paging forward on the last page stays there; pages count from 0.
        host.click(admin, 53, ClickType.LEFT);
        assertEquals(1, Host.view(admin).page);
        host.click(admin, 0, ClickType.LEFT);
        // Slot 0 on page 1 is rule index 45, since each page starts at page times 45.
        assertEquals(plugin.recipes.custom.get(45).id, Host.view(admin).oldId);
        // From the editor 45 returns to the overview; in the reopened list 53 goes to page 1 and
        // 45 back to page 0.
        host.click(admin, 45, ClickType.LEFT); host.click(admin, 33, ClickType.LEFT); host.click(admin, 53, ClickType.LEFT); host.click(admin, 45, ClickType.LEFT);
        assertEquals(0, Host.view(admin).page);
        host.click(admin, 49, ClickType.LEFT);
        assertEquals(Menus.Kind.HOME, kind(admin));
    }

    @Test void matchingTriesExactTemplatesThenMaterialsElseDefaults() {
        Recipes.Rule material = rule(Recipes.Mode.MATERIAL, new ItemStack(Material.IRON_SWORD));
        Recipes.Rule exact = rule(Recipes.Mode.GENAU, named(Material.IRON_SWORD, "Klinge"));
        // The MATERIAL rule comes first in the list, yet the exact template still wins for the
        // named sword.
        plugin.recipes.custom.addAll(List.of(material, exact));
        ItemStack worn = named(Material.IRON_SWORD, "Klinge"); worn.setAmount(3);
        // Amount, damage and repair cost differ from the template, and the exact match ignores
        // them, as the next check shows.
        Damageable d = (Damageable) worn.getItemMeta(); d.setDamage(40); ((org.bukkit.inventory.meta.Repairable) d).setRepairCost(7); worn.setItemMeta(d);
        assertSame(exact, plugin.recipes.find(worn));
        assertSame(material, plugin.recipes.find(new ItemStack(Material.IRON_SWORD)));
        // An enchantment breaks the exact match until the rule sets ignoreEnchantments; meanwhile
        // the material rule takes the sword.
        worn.addUnsafeEnchantment(Enchantment.SHARPNESS, 2);
        assertSame(material, plugin.recipes.find(worn));
        exact.ignoreEnchantments = true;
        assertSame(exact, plugin.recipes.find(worn));
        // No custom rule covers chainmail boots, so find returns a default rule whose id holds the
        // material and whose single product is four iron nuggets.
        Recipes.Rule fallback = plugin.recipes.find(new ItemStack(Material.CHAINMAIL_BOOTS));
        assertEquals("standard:CHAINMAIL_BOOTS:nuggets-v1", fallback.id);
        assertEquals("[Product[item=1 x IRON_NUGGET, cost=4.0]]", fallback.products.toString());
    }

    @Test void nexoIdsPickTheModeAndMatchAcrossNames() throws Exception {
        ItemStack ruby = named(Material.EMERALD, "Rubin");
        // Tags the emerald with the string key nexo:id and the value ruby.
        ItemMeta meta = ruby.getItemMeta(); meta.getPersistentDataContainer().set(new NamespacedKey("nexo", "id"), PersistentDataType.STRING, "ruby"); ruby.setItemMeta(meta);
        admin.getInventory().setItemInMainHand(ruby);
        home(admin); host.click(admin, 31, ClickType.LEFT);
        // Without the plug-in from nexo/plugin.yml enabled, the id is not used and the editor
        // starts in GENAU mode.
        assertEquals(Recipes.Mode.GENAU, Host.view(admin).rule.mode);
        host.click(admin, 37, ClickType.LEFT);
        assertEquals(Recipes.Mode.MATERIAL, Host.view(admin).rule.mode);
        host.stop();
        // The recycling plug-in is stopped first and started again after the other one is enabled;
        // the editor then picks NEXO mode and keeps the id.
        JavaPlugin nexo = host.server.getPluginManager().load(Server.class.getClassLoader(), "nexo/plugin.yml");
        host.server.getPluginManager().enable(nexo);
        plugin = host.start();
        home(admin); host.click(admin, 31, ClickType.LEFT);
        assertEquals(Recipes.Mode.NEXO, Host.view(admin).rule.mode);
        assertEquals("ruby", Host.view(admin).rule.nexo);
        // Slot 22 then 54 make the held ruby in the admin's slot 0 the product, and 49 saves the
        // rule.
        host.click(admin, 22, ClickType.LEFT); host.click(admin, 54, ClickType.LEFT); host.click(admin, 49, ClickType.LEFT);
        ItemStack other = ruby.clone(); ItemMeta renamed = other.getItemMeta(); renamed.setDisplayName("Anderer Name"); other.setItemMeta(renamed);
        // A NEXO rule matches on the id alone, so a renamed copy still finds it while an untagged
        // emerald with the same name does not.
        assertSame(plugin.recipes.custom.getFirst(), plugin.recipes.find(other));
        assertNotSame(plugin.recipes.custom.getFirst(), plugin.recipes.find(named(Material.EMERALD, "Rubin")));
    }

    @Test void englishReachesWindowsItemsAndMessagesLiveAndGermanComesBack() {
        Machine m = host.oven(user, 0, 0, BlockFace.NORTH);
        // The user keeps the oven window open while the admin switches the language.
        host.open(user, m.location.getBlock());
        host.server.dispatch(admin, "recycling language en");
        // The open window is retitled in place: it is still the machine's own inventory object,
        // not a new one.
        assertEquals("§2Recycling Furnace", Host.top(user).getTitle());
        assertSame(m.inventory, Host.top(user));
        assertEquals("§r§aRecovery\n§r§7Ready\n§r§7Residual heat: 0 seconds", Host.text(m.inventory, 5));
        // The language command leaves the admin on the overview, now titled in English.
        assertEquals("Recycling – Overview", Host.top(admin).getTitle());
        assertEquals("§r§aUsage\n§r§7Hopper on top: all items to recycle.\n§r§7Hopper on the left: fuel only.\n§r§7Hopper below: output to a chest.\n"
                + "§r§7No automatic fuel sorting.\n§r§7Shift-click in inventory: into the input.\n§r§7Default: 50 % recovery.", Host.text(Host.top(admin), 15));
        host.click(admin, 31, ClickType.LEFT);
        assertTrue(name(admin, 26).contains("Clear"), name(admin, 26));
        // The clear button's last lore line names the field currently selected, which is Input
        // when the editor opens.
        assertEquals("§r§7Current field: Input", Host.top(admin).getItem(26).getItemMeta().getLore().getLast());
        // Switching back retitles both open windows in German.
        host.server.dispatch(admin, "recycling language de");
        assertEquals("§2Recyclingofen", Host.top(user).getTitle());
        assertEquals("Recycling – Übersicht", Host.top(admin).getTitle());
    }

    @Test void storedRecipesAreClampedAndBadOnesSkipped() {
        YamlConfiguration y = new YamlConfiguration();
        // Rules a, b and c get a template; d has none and is not kept.
        for (String id : List.of("a", "b", "c")) y.set("rezepte." + id + ".vorlage", new ItemStack(Material.STONE));
        // Rule a's percent 150 and seconds 0 are clamped to 100 and 1.
        y.set("rezepte.a.prozent", 150); y.set("rezepte.a.sekunden", 0);
        // A cost of 5000 is capped at 4096, and the product with cost -1 is dropped, leaving one
        // product.
        y.set("rezepte.a.ausgaben.0.item", new ItemStack(Material.DIAMOND)); y.set("rezepte.a.ausgaben.0.kosten", 5000.0);
        y.set("rezepte.a.ausgaben.1.item", new ItemStack(Material.COAL)); y.set("rezepte.a.ausgaben.1.kosten", -1.0);
        // The unknown mode makes b invalid, so it is skipped with a log line; c has a template but
        // no products and is not kept either.
        y.set("rezepte.b.modus", "FALSCH"); y.set("rezepte.b.ausgaben.0.item", new ItemStack(Material.COAL)); y.set("rezepte.b.ausgaben.0.kosten", 1);
        y.set("rezepte.d.prozent", 5);
        plugin.recipes.read(y);
        assertEquals(1, plugin.recipes.custom.size());
        Recipes.Rule a = plugin.recipes.custom.getFirst();
        assertEquals(List.of("a", 100, 1, "[Product[item=1 x DIAMOND, cost=4096.0]]"), List.of(a.id, a.percent, a.seconds, a.products.toString()));
        assertTrue(host.log.contains("Ein ungültiges Recyclingrezept wurde übersprungen: b"));
    }
}
