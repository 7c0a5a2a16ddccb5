/*
 * Builds and handles the plugin's chest menus: an overview, server-wide settings, a paged list of
 * custom recipes, a recipe editor with a delete confirmation, and clicks inside recycling
 * machines. Each menu is a fresh 54-slot inventory whose holder is a View. The click and drag
 * handlers recognise their own menus through the top inventory's holder, and read the menu kind
 * and editor state from that View. The editor changes only its own Rule and writes it into
 * plugin.recipes.custom on save. Settings and recipe changes are stored through plugin.save right
 * after they are made.
 */
package de.garlanex.recycling;

import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Registered as an event listener, so the click, drag and close handlers below run for every
 * inventory; each one first checks the top inventory's holder to decide whether the event concerns
 * it.
 */
final class Menus implements Listener {
    final RecyclingPlugin plugin;
    /**
     * Selects which branch of the click handler interprets a click, since every menu uses the same
     * View holder class.
     */
    enum Kind { HOME, SETTINGS, LIST, EDIT, DELETE }

    Menus(RecyclingPlugin p) { plugin = p; }

    /**
     * Acts as the holder of its own inventory, so a menu can be identified later from any
     * InventoryView and carries its per-menu state with it.
     */
    static final class View implements InventoryHolder {
        /**
         * selected is the editor's focused field: 10 is the input template, 19 to 25 are the seven
         * product fields. oldId is empty for a new recipe and holds the edited recipe's id
         * otherwise. page is used only by the list menu.
         */
        final Kind kind; final Inventory inventory; Recipes.Rule rule; String oldId = ""; int selected = 10; int page = 0;
        View(Kind k, String title) { kind = k; inventory = Bukkit.createInventory(this, 54, Lang.text(title)); }
        @Override public Inventory getInventory() { return inventory; }
    }

    /**
     * Covers all 54 slots with blank panes first, so unused slots show filler and buttons then
     * overwrite single slots.
     */
    void fill(View v) { for (int i = 0; i < 54; i++) v.inventory.setItem(i, RecyclingPlugin.icon(Material.GRAY_STAINED_GLASS_PANE, " ")); }
    void button(View v, int slot, Material mat, String text, String... lines) { v.inventory.setItem(slot, RecyclingPlugin.icon(mat, text, lines)); }

    /**
     * Every player sees the two info buttons and the close button; the admin buttons at 29, 31,
     * 33, 40 and the language button at 47 are only drawn with the recycling.admin permission.
     */
    void home(Player p) {
        View v = new View(Kind.HOME, "Recycling – Übersicht"); fill(v);
        button(v, 11, Material.BLAST_FURNACE, "Recyclingofen", "Herstellung an der Werkbank:", "Eisen – Trichter – Eisen", "Eisen – Schmelzofen – Eisen", "Eisen – Schleifstein – Eisen");
        button(v, 15, Material.BOOK, "Bedienung", "Trichter oben: alle Items zum Recyceln.", "Trichter links: nur Brennstoff.", "Trichter unten: Ausgabe zur Kiste.", "Keine automatische Brennstoffsortierung.", "Shift-Klick im Inventar: in die Eingabe.", "Standard: " + plugin.recoveryPercent + " % Rückgewinnung.");
        if (p.hasPermission("recycling.admin")) {
            button(v, 29, Material.CHEST, "Ofen erhalten", "Ein Recyclingofen ins Inventar.");
            button(v, 31, Material.WRITABLE_BOOK, "Eigenes Rezept erstellen", "Vorlage und Rückgabe im Menü wählen.", "Unterstützt ItemEdit- und Nexo-Items.");
            button(v, 33, Material.BOOKSHELF, "Eigene Rezepte", "Ansehen, bearbeiten und löschen.");
            button(v, 40, Material.COMPARATOR, "Einstellungen", "Alle Einstellungen direkt im Spiel.");
        }
        if (p.hasPermission("recycling.admin")) languageButton(v, 47);
        button(v, 49, Material.BARRIER, "Schließen"); p.openInventory(v.inventory);
    }

    void settings(Player p) {
        View v = new View(Kind.SETTINGS, "Recycling – Einstellungen"); fill(v);
        button(v, 10, Material.DIAMOND, "Standard-Rückgewinnung: " + plugin.recoveryPercent + " %", "Links: +5 % · Rechts: −5 %", "Eigene Rezepte haben eigene Werte.");
        button(v, 12, Material.CLOCK, "Standard-Dauer: " + plugin.processSeconds + " Sekunden", "Links: +1 · Rechts: −1");
        // The decimal format follows the server language, so 1.5 shows as "1,50" in German and
        // "1.50" in English.
        button(v, 14, Material.COAL, "Brennstofffaktor: " + String.format(Lang.code().equals("de") ? Locale.GERMAN : Locale.ENGLISH, "%.2f", plugin.fuelMultiplier), "Links: +0,25 · Rechts: −0,25", "Höher = längere Restwärme.");
        button(v, 16, Material.IRON_DOOR, "Öfen: " + Lang.text(plugin.publicMachines ? "gemeinsam nutzbar" : "nur für Besitzer"), "Abbauen dürfen nur Besitzer und Admins.");
        button(v, 28, Material.HOPPER, "Gefüllte Behälter schützen: " + onOff(plugin.protectContents), "Verhindert den Verlust von Behälterinhalten.", "Ausschalten: Inhalte werden mit zerstört.");
        button(v, 30, Material.LIME_STAINED_GLASS, "Ofengestaltung: " + onOff(plugin.visuals), "Kompaktes Gehäuse mit Kupferkanten.");
        languageButton(v, 32);
        button(v, 34, Material.CLOCK, "Updateprüfung: " + onOff(plugin.updateCheck), "Adminhinweis bei einer neueren Version.", "Prüft updates.example im Hintergrund.", "Klicken zum Ein- oder Ausschalten.");
        button(v, 49, Material.ARROW, "Zurück"); p.openInventory(v.inventory);
    }

    void languageButton(View v, int slot) {
        button(v, slot, Material.GLOBE_BANNER_PATTERN, "Sprache: Deutsch / Englisch",
                "Serverweite Sprache: " + Lang.text(Lang.code().equals("de") ? "Deutsch" : "Englisch"),
                "Klicken: Deutsch / Englisch wechseln.",
                "Gilt für alle Menüs und neu ausgegebene Öfen.");
    }

    /**
     * Gives the translated on/off word used in the toggle button labels.
     */
    static String onOff(boolean b) { return Lang.text(b ? "Ein" : "Aus"); }

    /**
     * Negative pages are raised to 0, so the previous-page button on page 0 just redraws page 0.
     */
    void list(Player p, int page) {
        View v = new View(Kind.LIST, "Recycling – Eigene Rezepte"); fill(v); v.page = Math.max(0, page);
        // Slots 0 to 44 show the recipe samples from index page*45 onward; for page 1, slot 3
        // shows recipe 48. Clones keep the menu items apart from the stored samples.
        for (int i = 0; i < 45; i++) { int idx = v.page * 45 + i; if (idx < plugin.recipes.custom.size()) v.inventory.setItem(i, plugin.recipes.custom.get(idx).sample.clone()); }
        button(v, 45, Material.ARROW, "Vorherige Seite"); button(v, 49, Material.ARROW, "Übersicht"); button(v, 53, Material.ARROW, "Nächste Seite"); p.openInventory(v.inventory);
    }

    /**
     * Always edits a new Rule; with a source, its fields and products are copied so that
     * cancelling leaves the stored recipe unchanged. Without one, the main-hand item, if any,
     * becomes a one-item template, and the mode switches to NEXO when recipes.nexoId finds an id.
     */
    void edit(Player p, Recipes.Rule source) {
        View v = new View(Kind.EDIT, "Recycling – Rezept bearbeiten"); v.rule = new Recipes.Rule();
        if (source != null) { v.oldId = source.id; v.rule.sample = source.sample.clone(); v.rule.mode = source.mode; v.rule.nexo = source.nexo; v.rule.percent = source.percent; v.rule.seconds = source.seconds; v.rule.durability = source.durability; v.rule.ignoreEnchantments = source.ignoreEnchantments; v.rule.products.addAll(source.products); }
        else { ItemStack held = p.getInventory().getItemInMainHand(); if (!held.getType().isAir()) { v.rule.sample = held.clone(); v.rule.sample.setAmount(1); v.rule.nexo = plugin.recipes.nexoId(held); if (!v.rule.nexo.isEmpty()) v.rule.mode = Recipes.Mode.NEXO; } }
        drawEditor(v); p.openInventory(v.inventory);
    }

    /**
     * Redraws the whole editor from v.rule and v.selected; every editor click ends here, so the
     * shown state always comes from the rule and not from the slots.
     */
    void drawEditor(View v) {
        fill(v); Recipes.Rule r = v.rule;
        button(v, 1, Material.HOPPER, "Eingabe-Vorlage", "Eingabefeld anklicken, danach ein Item unten.", "Items werden nur als Vorlage kopiert.");
        button(v, 4, Material.CHEST, "Rückgabe-Materialien", "Ausgabefeld anklicken, danach Item unten.", "Rechtsklick aufs Feld: Menge +1", "Shift+Rechtsklick: Menge −1");
        if (r.sample != null) v.inventory.setItem(10, r.sample.clone()); else button(v, 10, Material.PAPER, "Eingabe auswählen");
        // Product costs may be fractional, and the shown stack size is their ceiling with a
        // minimum of 1: a cost of 2.5 shows as 3, and 0.4 shows as 1.
        for (int i = 0; i < 7; i++) { if (i < r.products.size()) { ItemStack item = r.products.get(i).item().clone(); item.setAmount(Math.max(1, (int) Math.ceil(r.products.get(i).cost()))); v.inventory.setItem(19 + i, item); } else button(v, 19 + i, Material.LIGHT_GRAY_STAINED_GLASS_PANE, "Rückgabe " + (i + 1) + " auswählen"); }
        // The label turns the selected slot back into a 1-based product number: slot 21 reads
        // "Rückgabe 3".
        button(v, 26, Material.BARRIER, "Ausgewähltes Feld leeren", "Aktuelles Feld: " + Lang.text(v.selected == 10 ? "Eingabe" : "Rückgabe " + (v.selected - 18)));
        button(v, 37, Material.NAME_TAG, "Zuordnung: " + Lang.text(switch (r.mode) { case GENAU -> "Genaue Vorlage"; case NEXO -> "Nexo-ID"; case MATERIAL -> "Minecraft-Material"; }), "Klicken zum Wechseln.", "Genaue Vorlage ignoriert nur Verschleiß.", "Nexo-ID: " + (r.nexo.isEmpty() ? Lang.text("nicht erkannt") : r.nexo));
        button(v, 38, Material.DIAMOND, "Rückgewinnung: " + r.percent + " %", "Links: +5 % · Rechts: −5 %", "Mengen oben gelten vor diesem Prozentsatz.");
        button(v, 39, Material.CLOCK, "Dauer: " + r.seconds + " Sekunden", "Links: +1 · Rechts: −1");
        button(v, 40, Material.ANVIL, "Zustand berücksichtigen: " + onOff(r.durability), "Beschädigte Ausrüstung liefert weniger.");
        button(v, 41, Material.ENCHANTED_BOOK, "Verzauberungen ignorieren: " + onOff(r.ignoreEnchantments), "Für die Zuordnung über genaue Vorlage.");
        button(v, 45, Material.ARROW, "Abbrechen");
        button(v, 49, Material.LIME_CONCRETE, "Rezept speichern", "Vorlagen werden nicht verbraucht.", "Restmaterial des alten Rezepts wird zurückgesetzt.");
        // The delete button appears only when an existing recipe is being edited.
        if (!v.oldId.isEmpty()) button(v, 53, Material.RED_CONCRETE, "Rezept löschen");
    }

    /**
     * Runs at the highest priority and skips events already cancelled by others.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    void click(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        // Machines and menus are both recognised by the holder of the top inventory, whichever
        // side was clicked.
        InventoryHolder holder = e.getView().getTopInventory().getHolder();
        if (holder instanceof Machine m) { machineClick(e, p, m); return; }
        // Every click in a menu is cancelled, so items can never be taken from or put into the
        // menu. Clicks outside the window, where no inventory was clicked, are ignored.
        if (!(holder instanceof View v)) return; e.setCancelled(true); if (e.getClickedInventory() == null) return; int slot = e.getRawSlot();
        if (v.kind == Kind.HOME) {
            if (slot == 49) { p.closeInventory(); return; } if (!p.hasPermission("recycling.admin")) return;
            // Items that do not fit into the player's inventory are dropped at the player's feet
            // instead of being lost.
            switch (slot) { case 29 -> p.getInventory().addItem(plugin.ovenItem()).values().forEach(i -> p.getWorld().dropItemNaturally(p.getLocation(), i)); case 31 -> edit(p, null); case 33 -> list(p, 0); case 40 -> settings(p); case 47 -> { plugin.changeLanguage(Lang.code().equals("de") ? "en" : "de"); home(p); } default -> {} }
            return;
        }
        // Every menu except the overview needs admin rights at the time of the click, not only
        // when it was opened.
        if (!p.hasPermission("recycling.admin")) { p.closeInventory(); return; }
        if (v.kind == Kind.SETTINGS) {
            // A left click raises a value and a right click lowers it; clamping keeps it in range,
            // so a left click at 100 % stays at 100, and the fuel factor stays between 0.25 and
            // 4.0.
            int d = e.isRightClick() ? -1 : 1;
            switch (slot) { case 10 -> plugin.recoveryPercent = Math.clamp(plugin.recoveryPercent + d * 5, 1, 100); case 12 -> plugin.processSeconds = Math.clamp(plugin.processSeconds + d, 1, 60); case 14 -> plugin.fuelMultiplier = Math.max(0.25, Math.min(4.0, plugin.fuelMultiplier + d * 0.25)); case 16 -> plugin.publicMachines = !plugin.publicMachines; case 28 -> plugin.protectContents = !plugin.protectContents; case 30 -> { plugin.visuals = !plugin.visuals; plugin.machines.values().forEach(plugin::render); } case 32 -> { plugin.changeLanguage(Lang.code().equals("de") ? "en" : "de"); settings(p); return; } case 34 -> { plugin.updates.toggle(); plugin.save(); settings(p); return; } case 49 -> { home(p); return; } default -> { return; } }
            // Reached only by cases that did not return. It clears every machine's previous and
            // progress so running jobs restart under the new values, then saves and redraws.
            plugin.machines.values().forEach(m -> { m.previous = null; m.progress = 0; }); plugin.save(); settings(p); return;
        }
        if (v.kind == Kind.LIST) {
            // Next page is only opened while later recipes exist: with 90 recipes on page 1, 2*45
            // = 90 is not below 90, so nothing happens.
            if (slot == 49) { home(p); return; } if (slot == 45) { list(p, v.page - 1); return; } if (slot == 53) { if ((v.page + 1) * 45 < plugin.recipes.custom.size()) list(p, v.page + 1); return; }
            int idx = v.page * 45 + slot; if (slot < 45 && idx < plugin.recipes.custom.size()) edit(p, plugin.recipes.custom.get(idx)); return;
        }
        // Confirming removes every recipe with the stored id, calls invalidate for that id, saves,
        // and returns to the first list page; "Behalten" goes to the overview.
        if (v.kind == Kind.DELETE) { if (slot == 20) { plugin.recipes.custom.removeIf(r -> r.id.equals(v.oldId)); plugin.invalidate(v.oldId); plugin.save(); list(p, 0); } else if (slot == 24) home(p); return; }
        if (v.kind != Kind.EDIT) return; Recipes.Rule r = v.rule;
        // Raw slots from 54 up belong to the player's own inventory below the menu. Clicking an
        // item there copies it into the focused field and never takes it.
        if (slot >= 54) {
            ItemStack i = e.getCurrentItem(); if (i == null || i.getType().isAir()) return; ItemStack copy = i.clone();
            // An input template is stored as one item, with the mode chosen from whether an id was
            // found. A product field past the end of the list is moved back to the first empty
            // one: with two products and slot 22 selected, the index becomes 2 and the item is
            // appended at slot 21.
            if (v.selected == 10) { copy.setAmount(1); r.sample = copy; r.nexo = plugin.recipes.nexoId(copy); r.mode = r.nexo.isEmpty() ? Recipes.Mode.GENAU : Recipes.Mode.NEXO; }
            else { int index = Math.min(v.selected - 19, r.products.size()); v.selected = 19 + index; Recipes.Product product = new Recipes.Product(copy, copy.getAmount()); if (index < r.products.size()) r.products.set(index, product); else r.products.add(product); }
            drawEditor(v); return;
        }
        if (slot == 10) { v.selected = 10; drawEditor(v); return; }
        // Right click changes the product's base amount by one, and shift-right-click by minus
        // one, kept between 1 and 64; any click also focuses the field.
        if (slot >= 19 && slot <= 25) { v.selected = slot; int i = slot - 19; if (e.isRightClick() && i < r.products.size()) { Recipes.Product old = r.products.get(i); double amount = Math.max(1, Math.min(64, old.cost() + (e.isShiftClick() ? -1 : 1))); r.products.set(i, new Recipes.Product(old.item(), amount)); } drawEditor(v); return; }
        int d = e.isRightClick() ? -1 : 1;
        switch (slot) {
            // Clearing a product removes it from the list, so later products move up one field.
            case 26 -> { if (v.selected == 10) r.sample = null; else if (v.selected - 19 < r.products.size()) r.products.remove(v.selected - 19); }
            // Steps to the next mode by ordinal and wraps after the third; NEXO is passed over to
            // MATERIAL when the template has no id.
            case 37 -> { r.mode = Recipes.Mode.values()[(r.mode.ordinal() + 1) % 3]; if (r.mode == Recipes.Mode.NEXO && r.nexo.isEmpty()) r.mode = Recipes.Mode.MATERIAL; }
            case 38 -> r.percent = Math.clamp(r.percent + d * 5, 1, 100);
            case 39 -> r.seconds = Math.clamp(r.seconds + d, 1, 60);
            case 40 -> r.durability = !r.durability;
            case 41 -> r.ignoreEnchantments = !r.ignoreEnchantments;
            case 45 -> { home(p); return; }
            // Saving needs a template and at least one product. The old version is removed by id
            // first and the new rule is put at index 0, so it appears first on list page 0.
            case 49 -> { if (r.sample == null || r.products.isEmpty()) { p.sendMessage(Lang.text("Bitte Eingabe und mindestens eine Rückgabe auswählen.")); return; } if (!v.oldId.isEmpty()) { plugin.recipes.custom.removeIf(old -> old.id.equals(v.oldId)); plugin.invalidate(v.oldId); } plugin.recipes.custom.add(0, r); plugin.save(); p.sendMessage(Lang.text("Recyclingrezept gespeichert.")); list(p, 0); return; }
            // Deleting goes through a separate confirmation menu that carries only the recipe id.
            case 53 -> { View confirm = new View(Kind.DELETE, "Rezept wirklich löschen?"); fill(confirm); confirm.oldId = v.oldId; button(confirm, 20, Material.RED_CONCRETE, "Ja, Rezept löschen"); button(confirm, 24, Material.LIME_CONCRETE, "Behalten"); p.openInventory(confirm.inventory); return; }
            default -> {}
        }
        drawEditor(v);
    }

    /**
     * Players lacking recycling.use or refused by m.canUse get the click cancelled and the window
     * closed.
     */
    void machineClick(InventoryClickEvent e, Player p, Machine m) {
        int slot = e.getRawSlot();
        if (p.hasPermission("recycling.use") && m.canUse(p)) {
            // Number keys, hand swaps, double clicks and middle clicks are blocked. A shift click
            // from the player's side moves as many items as fit into input slot 10: with 60 of 64
            // already there and 10 clicked, 4 move and 6 stay. Slot 10 itself allows any normal
            // click.
            if (e.getClick() == ClickType.NUMBER_KEY || e.getClick() == ClickType.SWAP_OFFHAND || e.getClick() == ClickType.DOUBLE_CLICK || e.getClick() == ClickType.MIDDLE) { e.setCancelled(true); return; } if (slot < 0 || slot >= 45) { if (e.isShiftClick() && e.getClickedInventory() != null) { e.setCancelled(true); ItemStack item = e.getCurrentItem(); if (item == null || item.getType().isAir()) return; ItemStack old = m.inventory.getItem(Machine.INPUT); int space = old == null ? item.getMaxStackSize() : (old.isSimilar(item) ? old.getMaxStackSize() - old.getAmount() : 0); int amount = Math.min(space, item.getAmount()); if (amount <= 0) return; ItemStack placed = item.clone(); placed.setAmount(amount + (old == null ? 0 : old.getAmount())); m.inventory.setItem(Machine.INPUT, placed); item.setAmount(item.getAmount() - amount); e.setCurrentItem(item.getAmount() > 0 ? item : null); } return; } if (slot == Machine.INPUT) return;
            // Slot 12 only accepts fuel from the cursor; empty cursors may still take its items
            // out.
            if (slot == Machine.FUEL) { ItemStack cursor = e.getCursor(); if (cursor != null && !cursor.getType().isAir() && !cursor.getType().isFuel()) e.setCancelled(true); return; }
            // Output slots only allow taking items out, never placing or swapping.
            if (Machine.output(slot)) { switch (e.getAction()) { case PICKUP_ALL, PICKUP_HALF, PICKUP_ONE, PICKUP_SOME, MOVE_TO_OTHER_INVENTORY, NOTHING -> {} default -> e.setCancelled(true); } return; }
            e.setCancelled(true); if (slot == 43) { p.closeInventory(); return; }
            // Slot 40 needs an item in slot 10. An admin's right click opens the editor on the
            // matching custom recipe, or on a new rule, and then always sets the template to that
            // item. Other clicks list the matching rule's settings and base materials in chat.
            if (slot == 40) { ItemStack input = m.inventory.getItem(Machine.INPUT); if (input == null) { p.sendMessage(Lang.text("Lege zuerst ein Item in den Ofen.")); return; } if (e.isRightClick() && p.hasPermission("recycling.admin")) { Recipes.Rule r = plugin.recipes.find(input); edit(p, plugin.recipes.custom.contains(r) ? r : null); View v = (View) p.getOpenInventory().getTopInventory().getHolder(); v.rule.sample = input.clone(); v.rule.sample.setAmount(1); v.rule.nexo = plugin.recipes.nexoId(input); if (!v.rule.nexo.isEmpty()) v.rule.mode = Recipes.Mode.NEXO; drawEditor(v); } else { Recipes.Rule r = plugin.recipes.find(input); p.sendMessage(Lang.text("Rückgewinnung: " + r.percent + " %, Dauer: " + r.seconds + " Sekunden. Zustand: " + Lang.text(r.durability ? "wird berücksichtigt" : "wird ignoriert"))); for (Recipes.Product out : r.products) p.sendMessage(Lang.text("Grundmaterial: " + String.format(Lang.code().equals("de") ? Locale.GERMAN : Locale.ENGLISH, "%.2f", out.cost()) + " × " + (out.item().hasItemMeta() && out.item().getItemMeta().hasDisplayName() ? out.item().getItemMeta().getDisplayName() : out.item().getType().name()))); } }
            return;
        }
        e.setCancelled(true); p.closeInventory();
    }

    /**
     * Dragging is blocked in menus entirely. In machines it is blocked over any machine slot
     * except input 10, or over fuel slot 12 when the dragged item is not fuel.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    void drag(InventoryDragEvent e) { InventoryHolder h = e.getView().getTopInventory().getHolder(); if (h instanceof View) { e.setCancelled(true); return; } if (h instanceof Machine) for (int s : e.getRawSlots()) if (s < 45 && (s != Machine.INPUT && s != Machine.FUEL || (s == Machine.FUEL && !e.getOldCursor().getType().isFuel()))) { e.setCancelled(true); return; } }
    /**
     * Saves whenever a machine inventory is closed, so its contents are kept.
     */
    @EventHandler void close(InventoryCloseEvent e) { if (e.getInventory().getHolder() instanceof Machine) plugin.save(); }
}
