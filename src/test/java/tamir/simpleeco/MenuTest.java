/*
 * Exercises the main menu hub and what its buttons do, the sell box, custom currencies, and the
 * auction and order pages. The tests click slots and check titles, item names, chat messages and
 * balances. click and pause are shared with other tests: each click is followed by one tick and a
 * 60 ms sleep, because the plugin limits rates by wall-clock time. The sell-box test checks that
 * items in the box are paid out on close, on quit and on server stop. The last test writes data
 * into economy.json directly between a stop and a restart.
 */
package tamir.simpleeco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import standin.StandIn;
import standin.StandInPlayer;

/** The menu hub and its buttons, the sell box, currencies and the auction and order pages. */
class MenuTest extends PluginTest {
    static void click(StandInPlayer p, int... slots) {
        for (int slot : slots) {
            p.click(slot, ClickType.LEFT);
            StandIn.tick(1);
            pause();
        }
    }

    /** Menu clicks and economy actions are rate-limited by the wall clock, so clicks come at a player's pace. */
    static void pause() {
        try {
            Thread.sleep(60);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static String title(StandInPlayer p) {
        return p.getOpenInventory().getTitle();
    }

    static String name(StandInPlayer p, int slot) {
        // Removes each section sign together with the character after it, which strips colour
        // codes.
        return p.getOpenInventory().getTopInventory().getItem(slot).getItemMeta().getDisplayName().replaceAll("§.", "");
    }

    static String last(StandInPlayer p) {
        // Throws if the player has no messages yet.
        return p.messages().get(p.messages().size() - 1);
    }

    @Test
    void everyHubPageOpens() {
        StandInPlayer alice = join("Alice");
        run(alice, "/eco");
        assertEquals("Simple Eco", title(alice));
        // Each entry is a slot path from the hub, separated by spaces, followed by the expected
        // title. /menu is run again for each entry, so every path starts at the hub.
        String[] paths = {"10:Economy", "12:Commerce", "14:Travel", "16:Community", "20:Profile", "22:Progress", "24:Server Pulse",
                "29:Daily Rewards", "31:Sell Center", "33:Settings", "39:Help", "10 20:Currencies", "10 22:Leaderboards",
                "10 24:Transaction History", "14 10:Homes", "14 12:Teleport", "12 16:Custom Shops"};
        for (String path : paths) {
            run(alice, "/menu");
            for (String slot : path.split(":")[0].split(" ")) click(alice, Integer.parseInt(slot));
            assertEquals(path.split(":")[1], title(alice), path);
        }
    }

    @Test
    void economyButtonsDoWhatTheySay() {
        StandInPlayer alice = join("Alice"), bob = join("Bob");
        run(alice, "/menu");
        // This click sequence from the hub pays Bob $100 from Alice, raising his 1000 start to
        // 1100.
        click(alice, 10, 12, 10, 19, 21);
        assertEquals("[Eco] Alice paid you $100.", last(bob));
        assertEquals(1100, SimpleEco.balance(bob.getUniqueId()));
        // Slots 14 then 21 deposit all 900 Alice has left, so her balance is 0. Slot 25 then
        // brings it back to 900.
        click(alice, 14, 21);
        assertEquals("[Eco] Deposited $900.", last(alice));
        assertEquals(0, SimpleEco.balance(alice.getUniqueId()));
        click(alice, 25);
        assertEquals(900, SimpleEco.balance(alice.getUniqueId()));
        run(alice, "/menu");
        // Daily Rewards (29), then 22 claims $500; the button then reads Already Claimed.
        click(alice, 29, 22);
        assertEquals("[Eco] Claimed $500. Streak: 1.", last(alice));
        assertEquals("Already Claimed", name(alice, 22));
        run(alice, "/menu");
        // Travel (14), Homes (10), then 19 sets home 1. After Alice moves away, the same slot
        // takes her back there.
        click(alice, 14, 10, 19);
        assertEquals("[Eco] Home 1 set.", last(alice));
        Location home = alice.getLocation();
        StandIn.move(alice, 100, 64, 100, 0, 0);
        click(alice, 19);
        // 80 ticks pass before checking that the teleport finished.
        tick(80);
        assertEquals("[Eco] ✅ Teleported home.", last(alice));
        assertTrue(alice.getLocation().distance(home) < 1);
    }

    @Test
    void sellBoxSellsOnCloseQuitAndStop() throws Exception {
        StandInPlayer alice = join("Alice");
        // The expected payout uses the same stack-value function the plugin uses to sell.
        long value = SellUtil.stackValue(new ItemStack(Material.DIAMOND, 3));
        long before = SimpleEco.balance(alice.getUniqueId());
        fillBox(alice);
        click(alice, 49);
        // Slot 49 closes the box. The title then reads Crafting, the player's own inventory view.
        assertEquals("Crafting", title(alice));
        assertEquals("[Eco] Sold 3 items for " + MoneyUtil.money(value) + ".", last(alice));
        assertEquals(before + value, SimpleEco.balance(alice.getUniqueId()));

        before = SimpleEco.balance(alice.getUniqueId());
        value = SellUtil.stackValue(new ItemStack(Material.DIAMOND, 3));
        fillBox(alice);
        StandIn.quit(alice);
        assertEquals(before + value, SimpleEco.balance(alice.getUniqueId()));

        alice = join("Alice");
        before = SimpleEco.balance(alice.getUniqueId());
        value = SellUtil.stackValue(new ItemStack(Material.DIAMOND, 3));
        fillBox(alice);
        // Stopping must sell the box contents and save them before the file is read below.
        StandIn.stop();
        JsonObject saved = JsonParser.parseString(Files.readString(folder.resolve("plugins/SimpleEco/economy.json"))).getAsJsonObject();
        assertEquals(before + value, saved.getAsJsonObject("balances").get(alice.getUniqueId().toString()).getAsLong());
        assertEquals("[Eco] Sold 3 items for " + MoneyUtil.money(value) + ".", last(alice));
    }

    void fillBox(StandInPlayer p) {
        StandIn.give(p, Material.DIAMOND, 3, true);
        run(p, "/sell box");
        assertEquals("Sell Box", title(p));
        // Raw slot of the held item: the 54 box slots and 27 main-inventory slots come first, then
        // the hotbar index. Shift-click moves the stack into the box.
        p.click(54 + 27 + p.getInventory().getHeldItemSlot(), ClickType.SHIFT_LEFT);
        assertEquals(3, p.getOpenInventory().getTopInventory().getItem(0).getAmount());
    }

    @Test
    void currencyAuctionAndOrderPagesShowStoredData() throws Exception {
        console("eco module auction_house true");
        console("eco module buy_orders true");
        console("currency create gems Gems");
        StandIn.stop();
        Path file = folder.resolve("plugins/SimpleEco/economy.json");
        JsonObject data = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        // Gson parses these entries leniently, with unquoted keys and single quotes. The null
        // currency named lost tests that the restart still loads.
        data.add("auctions", JsonParser.parseString("[{id:7,stack:{itemId:'minecraft:diamond',count:2},sellerName:'Bob',price:900}]"));
        data.add("orders", JsonParser.parseString("[{id:3,itemId:'minecraft:iron_ingot',ownerName:'Bob',remaining:5,priceEach:20}]"));
        data.getAsJsonObject("currencies").add("lost", JsonNull.INSTANCE);
        Files.writeString(file, data.toString());
        // The restart reads the edited file.
        StandIn.start(folder.toFile());
        plugin = StandIn.load(PluginTest.class.getClassLoader());
        StandInPlayer alice = join("Alice");
        run(alice, "/currency");
        assertEquals("[Eco] Gems: 0 Gems", last(alice));
        run(alice, "/menu");
        click(alice, 10, 20);
        assertEquals("Gems", name(alice, 11));
        run(alice, "/ah");
        assertEquals("#7 Diamond", name(alice, 10));
        run(alice, "/orders");
        assertEquals("#3 Iron ingot", name(alice, 10));
    }
}
