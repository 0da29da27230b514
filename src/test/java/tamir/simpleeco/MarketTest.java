/*
 * Tests the dynamic market, the economy health page, the price editor, recipe-based sell-price
 * caps and the shop wizard. Results are read from the JSON files under plugins/SimpleEco and from
 * menu item text. Before each test a handler on the plugin logger collects messages into a
 * thread-safe list, so tests can assert exact log lines. Menus are clicked by slot through
 * MenuTest.click, and slot turns an item into its name and lore joined by " | ". intervalPassed
 * forces the scheduled market update by resetting a private static field through reflection.
 */
package tamir.simpleeco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static tamir.simpleeco.MenuTest.click;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.papermc.paper.event.server.ServerResourcesReloadedEvent;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.StandIn;
import standin.StandInPlayer;

class MarketTest extends PluginTest {
    /**
     * A thread-safe list, so records published from another thread can be added while the test
     * reads it.
     */
    final List<String> log = new CopyOnWriteArrayList<>();

    @BeforeEach
    void captureLog() {
        plugin.getLogger().addHandler(new Handler() {
            @Override public void publish(LogRecord r) { log.add(r.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
    }

    @Test
    void scheduledUpdateNeedsThreePlayersWithMoney() throws Exception {
        for (String name : List.of("Ann", "Bob")) {
            join(name);
            console("eco give " + name + " 500000");
        }
        // Only two players hold money, so the update is skipped with the 2/3 message. No history
        // file is written and diamond keeps its 1250.
        intervalPassed();
        assertTrue(log.contains("Skipped economy update. Players in balance data: 2/3"), log.toString());
        assertFalse(Files.exists(data("economy-history.json")));
        assertEquals(1250, price("diamond"));
        join("Cid");
        console("eco give Cid 500000");
        intervalPassed();
        // Three players, each with 1000 to start plus 500000: 3 × 501000 = 1503000 total, average
        // 501000.
        assertTrue(log.stream().anyMatch(l -> l.startsWith("Economy update completed. Total money: 1503000, average: 501000")), log.toString());
        assertTrue(price("diamond") > 1250);
        assertEquals(1, json("economy-history.json").getAsJsonArray().size());
        assertEquals(3, json("economy-history.json").getAsJsonArray().get(0).getAsJsonObject().get("playerCount").getAsInt());
        // The run's player count is stored both in the history entry and in economy.json.
        assertEquals(3, json("economy.json").getAsJsonObject().get("lastAutoPricePlayerCount").getAsInt());
    }

    @Test
    void marketPageShowsChangesAndAdminRunsUpdate() {
        StandInPlayer admin = admin();
        console("eco give Admin 2000000");
        run(admin, "/eco market");
        // Slot 14 shows the change summary, which is 0 before any update has run.
        assertEquals("Last Changes | Changed prices: 0", slot(admin, 14));
        // Slot 40 on the market page runs an update for the operator, as the message checked next
        // shows.
        click(admin, 40);
        assertTrue(messages(admin).contains("[Eco] Dynamic market updated."));
        JsonObject last = json("economy-history.json").getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("Last Changes | Changed prices: " + last.get("changedPrices").getAsInt(), slot(admin, 14));
        assertTrue(slot(admin, 4).endsWith("Inflation: " + last.get("inflationLevel").getAsString()));
        // Slot 19 holds a price line. The pattern accepts any old and new dollar amounts as long
        // as the trend is UP.
        assertTrue(slot(admin, 19).matches(".* \\| Old: \\$\\d+ \\| Now: \\$\\d+ \\| Trend: UP"), slot(admin, 19));
    }

    @Test
    void healthPageShowsTotalsRichestAndSuggestion() {
        StandInPlayer admin = admin();
        join("Bob");
        console("eco give Bob 2000000");
        run(admin, "/eco admin");
        // Slot 22 of the admin page opens the health page.
        click(admin, 22);
        assertEquals("Economy Health | Status: EXTREME", slot(admin, 4));
        // Admin has 1000 and Bob 1000 + 2000000. The total of 2002000 over 2 players gives a mean
        // of 1001000, and with two balances the median is their mean, also 1001000.
        assertEquals("Server Money | Total: $2,002,000 | Average: $1,001,000 | Median: $1,001,000", slot(admin, 19));
        assertEquals("Richest Player | Bob | $2,001,000", slot(admin, 21));
        assertEquals("Suggestion | Consider lowering high-volume sell prices or adding money sinks.", slot(admin, 31));
    }

    @Test
    void priceEditorSavesPricesAndOverrides() throws Exception {
        // Writes 500 into prices.json and reloads; the stack value is 500 × 64 = 32000.
        edit("prices.json", "minecraft:amethyst_block", 500);
        console("eco reload");
        StandInPlayer admin = admin();
        run(admin, "/prices");
        assertEquals("Amethyst block | ID: minecraft:amethyst_block | Each: $500 | Stack: $32,000", slot(admin, 10));
        click(admin, 10);
        // Slot 33 sets the edited price to 3, as the next check shows. The clicks on 25 and then
        // 20 move it together from 3 to 903.
        click(admin, 33);
        assertEquals("Edit Price | Amethyst block | Current: $3", slot(admin, 4));
        click(admin, 25);
        click(admin, 20);
        assertEquals("Edit Price | Amethyst block | Current: $903", slot(admin, 4));
        // The new price is written both to prices.json and to price-overrides.json.
        assertEquals(903, price("amethyst_block"));
        assertEquals(903, json("price-overrides.json").getAsJsonObject().get("minecraft:amethyst_block").getAsLong());
        // Slot 31 sets the price to 1 and again updates both files.
        click(admin, 31);
        assertEquals(1, price("amethyst_block"));
        assertEquals(1, json("price-overrides.json").getAsJsonObject().get("minecraft:amethyst_block").getAsLong());
    }

    @Test
    void recipeCapsOnEnableReloadAndResourcesReload() throws Exception {
        // One tick lets the recipe matching run after enable.
        tick(1);
        assertTrue(log.contains("Matched 3 sell price(s) to the server's recipes (3 lowered so crafting cannot make free money)."), log.toString());
        // Bread, oak planks and stick are the 3 prices lowered at startup.
        assertEquals(List.of(18L, 3L, 1L), List.of(price("bread"), price("oak_planks"), price("stick")));
        // Raising bread to 100 in the file makes the reload cap it back to 18 and report one
        // lowered price.
        edit("prices.json", "minecraft:bread", 100);
        log.clear();
        console("eco reload");
        assertTrue(log.contains("Matched 1 sell price(s) to the server's recipes (1 lowered so crafting cannot make free money)."), log.toString());
        assertEquals(18, price("bread"));
        // Adds a golden apple recipe of eight gold ingots around one apple. Paper's
        // resources-reloaded event is then fired to run the matching again.
        Bukkit.addRecipe(new ShapedRecipe(NamespacedKey.minecraft("golden_apple"), new ItemStack(Material.GOLDEN_APPLE))
                .shape("###", "#A#", "###").setIngredient('#', Material.GOLD_INGOT).setIngredient('A', Material.APPLE));
        log.clear();
        Bukkit.getPluginManager().callEvent(new ServerResourcesReloadedEvent());
        assertTrue(log.contains("Matched 1 sell price(s) to the server's recipes (1 lowered so crafting cannot make free money)."), log.toString());
        // 8 × 252 + 15 = 2031.
        assertEquals(8 * 252 + 15, price("golden_apple"));
    }

    @Test
    void shopWizardSuggestsBuyPriceFromTooltipSettings() throws Exception {
        // A buyMultiplier of 3 makes the wizard suggest $54 for bread, three times the 18 bread
        // price seen in the recipe test.
        edit("price-tooltips.json", "buyMultiplier", 3);
        console("eco reload");
        StandInPlayer admin = admin();
        run(admin, "/shop");
        // Slot 47 starts the shop wizard, which takes the shop name from chat. Two ticks let the
        // chat line be handled.
        click(admin, 47);
        StandIn.chat(admin, "Gems");
        tick(2);
        assertEquals("Bread | Suggested price: $54", slot(admin, 43));
        click(admin, 43);
        assertTrue(slot(admin, 4).endsWith("Item: Bread | Amount: 1 | Price: $54"), slot(admin, 4));
    }

    @Test
    void legacyPricingWhenSmartBalanceIsOff() throws Exception {
        // With smartBalance false, the legacy rule is used. In a rich economy each price drops by
        // the 10% limit, so diamond goes from 1250 to 1125.
        edit("economy-bot.json", "smartBalance", false);
        console("eco reload");
        StandInPlayer admin = admin();
        console("eco give Admin 2000000");
        run(admin, "/eco market");
        click(admin, 40);
        // A rich economy: every price falls by the 10% cycle limit.
        assertEquals(List.of(1125L, 105L), List.of(price("diamond"), price("iron_ingot")));
        assertTrue(slot(admin, 19).endsWith("Trend: DOWN"), slot(admin, 19));
    }

    StandInPlayer admin() {
        StandInPlayer admin = join("Admin");
        admin.setOp(true);
        return admin;
    }

    /** Name and lore of a slot of the open window. */
    String slot(StandInPlayer player, int slot) {
        ItemMeta meta = player.getOpenInventory().getTopInventory().getItem(slot).getItemMeta();
        // Colour codes are stripped after joining, so the result compares with plain text. An item
        // without lore gives just its name.
        return StandIn.strip(meta.getDisplayName() + (meta.hasLore() ? " | " + String.join(" | ", meta.getLore()) : ""));
    }

    /** Moves the next market update to now (its interval is wall-clock minutes), then lets the 20-tick check run. */
    void intervalPassed() throws Exception {
        // nextUpdateMillis is private and static, so it is set through reflection with a null
        // target. A value of 0 is in the past, so the check within the next 20 ticks runs the
        // update.
        var next = EconomyBotManager.class.getDeclaredField("nextUpdateMillis");
        next.setAccessible(true);
        next.setLong(null, 0L);
        tick(20);
    }

    Path data(String file) {
        return folder.resolve("plugins/SimpleEco/" + file);
    }

    /**
     * IOException is wrapped as unchecked, so json can be called from lambdas and from methods
     * without throws clauses.
     */
    JsonElement json(String file) {
        try {
            return JsonParser.parseString(Files.readString(data(file)));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /**
     * Prices are keyed by namespaced id, so callers pass only the bare name.
     */
    long price(String id) {
        return json("prices.json").getAsJsonObject().get("minecraft:" + id).getAsLong();
    }

    /**
     * Reads the whole file, adds or replaces one top-level key with Gson's tree of the value, and
     * writes it back compactly. The plugin sees the change only after eco reload.
     */
    void edit(String file, String key, Object value) throws Exception {
        JsonObject object = json(file).getAsJsonObject();
        object.add(key, new Gson().toJsonTree(value));
        Files.writeString(data(file), object.toString());
    }
}
