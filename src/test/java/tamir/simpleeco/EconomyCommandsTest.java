/*
 * Drives SimpleEco's economy commands end to end through PluginTest's helpers: players join, run
 * chat or console commands, and the tests check the messages they get and the balances in
 * SimpleEco.DATA. Joined players start at 1000 here, and the expected sums build on that. The
 * helpers below read the data folder, the newest player or console message and a player's balance.
 * last and consoleLast throw when nothing has been sent yet.
 */
package tamir.simpleeco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;
import standin.StandIn;
import standin.StandInPlayer;

class EconomyCommandsTest extends PluginTest {
    /**
     * The plugin's data folder inside the test folder, where economy.json, messages.json and the
     * backups live.
     */
    Path dir() { return folder.resolve("plugins/SimpleEco"); }

    String last(StandInPlayer player) { return messages(player).get(messages(player).size() - 1); }

    String consoleLast() { List<String> all = StandIn.consoleSender().messages(); return all.get(all.size() - 1); }

    long balance(StandInPlayer player) { return SimpleEco.balance(player.getUniqueId()); }

    @Test
    void payAndItsRefusals() {
        StandInPlayer alice = join("Alice"), bob = join("Bob");
        run(alice, "/pay Bob 250");
        assertEquals("[Eco] You paid Bob $250.", last(alice));
        assertEquals("[Eco] You received $250 from Alice.", last(bob));
        // Each entry is a command and its expected reply separated by a pipe; split takes a regex,
        // hence the escaped pipe. After paying 250, Alice holds 750, so 751 is one too many.
        for (String line : List.of("/pay Alice 5|You cannot pay yourself.", "/pay Nobody 5|Player not found.",
                "/pay Bob abc|Invalid amount.", "/pay Bob 0|Invalid amount.", "/pay Bob 751|You do not have enough money.")) {
            run(alice, line.split("\\|")[0]);
            assertEquals("[Eco] " + line.split("\\|")[1], last(alice));
        }
        run(bob, "/bal");
        // Index 0 is the payment notice Bob got earlier, so his /bal reply sits at indexes 1 and
        // 2.
        assertEquals(List.of("[Eco] Balance: $1,250", "[Eco] Rank: #1"), messages(bob).subList(1, 3));
        // 1000 - 250 = 750: none of the refused payments moved money.
        assertEquals(750, balance(alice));
    }

    @Test
    void leaderboardIsRichestFirstWithoutSystemAccounts() {
        StandInPlayer alice = join("Alice");
        join("Carl");
        join("Bob");
        UUID town = UUID.randomUUID();
        // The system account holds far more than anyone else but must not appear in the list.
        SimpleEco.setSystemAccount(town, true);
        SimpleEco.add(town, 50_000);
        console("eco give Carl 5");
        run(alice, "/moneytop");
        // Carl's extra 5 puts him first at 1005; Alice and Bob tie at 1000, and Alice is listed
        // before Bob.
        assertEquals(List.of("[Eco] Money leaderboard:", "[Eco] #1 Carl - $1,005", "[Eco] #2 Alice - $1,000", "[Eco] #3 Bob - $1,000"),
                messages(alice));
        console("eco top");
        // The console gets the same list, ending with Bob in third place.
        assertEquals("[Eco] #3 Bob - $1,000", consoleLast());
    }

    @Test
    void adminBalanceCommandsCheckTheirOwnPermission() {
        StandInPlayer alice = join("Alice"), bob = join("Bob");
        // Alice stays offline from here on, so the admin commands act on an offline player, found
        // below by the lowercase name alice.
        StandIn.quit(alice);
        int accounts = SimpleEco.DATA.balances.size();
        bob.permissions.put("simpleeco.admin.balance", true);
        run(bob, "/eco give alice 500");
        assertEquals("[Eco] Added $500 to Alice's balance.", last(bob));
        run(bob, "/eco reset Alice");
        // Bob holds only simpleeco.admin.balance, which covers give but not reset.
        assertEquals("[Eco] You need admin permission to do that.", last(bob));
        run(bob, "/eco give Nobody 5");
        assertEquals("[Eco] Player not found.", last(bob));
        // The unknown name created no account.
        assertEquals(accounts, SimpleEco.DATA.balances.size());
        console("eco set Alice 42");
        console("eco remove Bob 100");
        assertEquals(42, balance(alice));
        console("eco reset Bob");
        // Reset puts Bob back to 1000 after the 100 removed, and tells him.
        assertEquals("[Eco] Your balance was reset.", last(bob));
        assertEquals(1000, balance(bob));
        console("eco resetall");
        // resetall without confirm changes nothing.
        assertEquals(42, balance(alice));
        console("eco resetall confirm");
        // With confirm, every balance (here the two players') goes back to 1000.
        assertEquals(List.of(1000L, 1000L), List.copyOf(SimpleEco.DATA.balances.values()));
    }

    @Test
    void balanceFloorsAtZeroAndMoneyIsGrouped() {
        StandInPlayer alice = join("Alice");
        console("eco remove Alice 5000");
        // The removal stops at zero, and the message reports the 1,000 actually taken, not the
        // 5,000 asked for.
        assertEquals("[Eco] Removed $1,000 from Alice's balance.", consoleLast());
        console("eco set Alice -5");
        assertEquals("[Eco] Invalid amount.", consoleLast());
        // The refused set leaves the floored balance of 0.
        assertEquals(0, balance(alice));
        console("eco set Alice 1234567");
        assertEquals("[Eco] Your balance was set to $1,234,567.", last(alice));
        EcoConfig.current().allowNegativeBalances = true;
        // 1,234,617 is 50 more than the balance, so with negative balances allowed Alice ends at
        // -50.
        console("eco remove Alice 1234617");
        run(alice, "/balance");
        assertTrue(messages(alice).contains("[Eco] Balance: -$50"), messages(alice).toString());
    }

    @Test
    void balancesSaturateInsteadOfOverflowing() {
        StandInPlayer alice = join("Alice"), bob = join("Bob");
        console("eco give Alice " + Long.MAX_VALUE);
        console("eco give Alice 10");
        run(bob, "/pay Alice 100");
        // Without the cap Alice would hold the maximum plus 110; Bob's payment is still taken,
        // leaving him 900.
        assertEquals(Long.MAX_VALUE, balance(alice));
        assertEquals(900, balance(bob));
        // Lifetime earnings saturate the same way.
        assertEquals(Long.MAX_VALUE, SimpleEco.DATA.totalEarned.get(alice.getUniqueId().toString()));
    }

    @Test
    void worthAndSellRecordTheSale() {
        StandInPlayer alice = join("Alice");
        long diamond = PriceManager.getPrice(Material.DIAMOND), log = PriceManager.getPrice(Material.OAK_LOG);
        run(alice, "/price diamond");
        assertEquals("[Eco] Diamond sells for " + MoneyUtil.money(diamond) + " each.", last(alice));
        run(alice, "/sell hand");
        // Nothing is held yet, so the hand sale is refused.
        assertEquals("[Eco] Hold an item in your main hand.", last(alice));
        StandIn.give(alice, Material.DIAMOND, 2, true);
        run(alice, "/sell hand");
        assertEquals("[Eco] Sold 2x Diamond for " + MoneyUtil.money(2 * diamond) + ".", last(alice));
        StandIn.give(alice, Material.OAK_LOG, 10, false);
        run(alice, "/sell all");
        // /sell all has not paid for the logs yet; only the diamonds are counted.
        assertEquals(1000 + 2 * diamond, balance(alice));
        // Clicking slot 39 and letting a tick pass completes the sale of the 10 logs.
        alice.click(39, ClickType.LEFT);
        tick(1);
        assertEquals("[Eco] Sold 10 items for " + MoneyUtil.money(10 * log) + ".", last(alice));
        assertEquals(1000 + 2 * diamond + 10 * log, balance(alice));
        String id = alice.getUniqueId().toString();
        // 2 diamonds plus 10 logs make 12 items sold, and the logs were the last sale.
        assertEquals(12L, SimpleEco.DATA.itemsSold.get(id));
        assertEquals("Oak log", SimpleEco.DATA.lastSaleItem.get(id));
        // Entry 0 holds the newest transaction.
        assertTrue(SimpleEco.DATA.recentTransactions.get(0).endsWith("Alice sold 10 Oak log for " + MoneyUtil.money(10 * log)));
    }

    @Test
    void adminToolsReloadSaveBackupAndHelp() throws Exception {
        StandInPlayer alice = join("Alice");
        alice.setOp(true);
        console("eco save");
        assertEquals("[Eco] Data saved.", consoleLast());
        console("eco backup create");
        // The reply ends with the backup's folder name, which is resolved under backups.
        Path backup = dir().resolve("backups").resolve(consoleLast().substring("[Eco] Created backup: ".length()));
        assertTrue(Files.exists(backup.resolve("economy.json")) && Files.exists(backup.resolve("config.json")));
        String id = "\"" + alice.getUniqueId() + "\": ";
        // Alice's balance is rewritten on disk from 1000 to 77, so the assertion below holds only
        // if the reload reads economy.json.
        Files.writeString(dir().resolve("economy.json"), Files.readString(dir().resolve("economy.json")).replace(id + "1000", id + "77"));
        console("eco reload");
        assertEquals("[Eco] Configuration reloaded.", consoleLast());
        assertEquals(77, balance(alice));
        run(alice, "/eco help");
        assertEquals("[Eco] Admin: /eco admin, /eco give/remove/set/reset, /eco save, /eco reload, /eco backup create", last(alice));
        // Tab completion offers only give for the prefix gi, and item names for worth.
        assertEquals(List.of("give"), StandIn.server.tabComplete(alice, "eco gi"));
        assertEquals(List.of("diamond_block"), StandIn.server.tabComplete(alice, "worth diamond_bl"));
    }

    @Test
    void moduleSwitchHidesCommandsAndTheHudShowsEveryFiveSeconds() {
        StandInPlayer alice = join("Alice"), bob = join("Bob");
        assertTrue(alice.commands().contains("baltop"));
        // Turning the leaderboards module off removes baltop from the player's commands after a
        // tick and top from the eco tab completions.
        console("eco module leaderboards false");
        tick(1);
        assertFalse(alice.commands().contains("baltop"));
        assertFalse(StandIn.server.tabComplete(alice, "eco ").contains("top"));
        run(alice, "/baltop");
        assertEquals("[Eco] That feature is disabled.", last(alice));
        console("eco module hud true");
        run(alice, "/eco hud on");
        assertEquals("Money: $1,000 | Rank: #1 | Job: None", alice.actionBar());
        run(bob, "/pay Alice 5");
        // The payment of 5 is not shown yet, because the action bar is refreshed only on its
        // schedule.
        assertEquals("Money: $1,000 | Rank: #1 | Job: None", alice.actionBar());
        // 100 ticks are five seconds at 20 ticks a second, enough for the next refresh to show
        // 1,005.
        tick(100);
        assertEquals("Money: $1,005 | Rank: #1 | Job: None", alice.actionBar());
        run(alice, "/eco hud off");
        tick(100);
        // After hud off, the next refresh leaves the bar empty.
        assertEquals("", alice.actionBar());
    }

    @Test
    void messageTemplatesComeFromMessagesJson() throws Exception {
        StandInPlayer alice = join("Alice");
        // The file sets only the prefix and the balance template; {balance} is filled in at each
        // place it appears.
        Files.writeString(dir().resolve("messages.json"), "{\"prefix\": \"§2> \", \"balance\": \"Cash {balance}/{balance}\"}");
        console("eco reload");
        run(alice, "/balance");
        // The colour code in the prefix does not reach the checked text, and the rank line keeps
        // its default template under the new prefix.
        assertEquals(List.of("> Cash $1,000/$1,000", "> Rank: #1"), messages(alice));
        // The reload writes missing default keys such as pay_self back into the file.
        assertTrue(Files.readString(dir().resolve("messages.json")).contains("\"pay_self\""));
    }

    @Test
    void corruptFilesAreKeptAsBackupsAndDefaultsUsed() throws Exception {
        StandInPlayer alice = join("Alice");
        console("eco set Alice 777");
        Files.writeString(dir().resolve("economy.json"), "{oops");
        Files.writeString(dir().resolve("messages.json"), "[1,");
        console("eco reload");
        run(alice, "/bal");
        assertEquals("[Eco] Rank: #1", last(alice));
        // The balance set before the files were broken survives the reload.
        assertEquals(777, balance(alice));
        for (var file : Map.of("economy.json", "{oops", "messages.json", "[1,").entrySet()) {
            try (var files = Files.list(dir())) {
                // Each broken file is kept under a name made of its own name plus .corrupt-,
                // holding exactly the broken text.
                Path backup = files.filter(p -> p.getFileName().toString().startsWith(file.getKey() + ".corrupt-")).findFirst().orElseThrow();
                assertEquals(file.getValue(), Files.readString(backup));
            }
        }
    }

    @Test
    void playersAndStatsSurviveARestartAndAutosave() throws Exception {
        StandInPlayer alice = join("Alice"), bob = join("Bob");
        run(alice, "/pay Bob 100");
        StandIn.quit(bob);
        String id = alice.getUniqueId().toString(), bobId = bob.getUniqueId().toString();
        long first = SimpleEco.DATA.firstSeen.get(bobId), left = SimpleEco.DATA.lastSeen.get(bobId);
        // A full restart on the same folder with a fresh plugin instance, so every value below
        // comes from the saved files.
        StandIn.stop();
        StandIn.start(folder.toFile());
        plugin = StandIn.load(getClass().getClassLoader());
        assertEquals(left, SimpleEco.DATA.lastSeen.get(bobId));
        assertEquals("Alice", SimpleEco.DATA.playerNames.get(id));
        assertEquals(100L, SimpleEco.DATA.moneySent.get(id));
        bob = join("Bob");
        // Rejoining keeps the first-seen time recorded before the restart.
        assertEquals(first, SimpleEco.DATA.firstSeen.get(bobId));
        run(bob, "/bal");
        // 1000 plus Alice's payment of 100.
        assertEquals("[Eco] Balance: $1,100", messages(bob).get(0));
        SimpleEco.DATA.jobXp.put(id, 5L);
        // autosaveSeconds times 20 ticks is one autosave period; the in-memory jobXp change must
        // reach the file without an explicit save.
        tick(EcoConfig.current().autosaveSeconds * 20);
        assertTrue(Files.readString(dir().resolve("economy.json")).contains("\"jobXp\": {\n    \"" + id + "\": 5"));
    }
}
