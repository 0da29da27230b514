/*
 * Checks how SimpleEco works with the Vault economy service and PlaceholderAPI, and that it starts
 * with no warnings when neither is present. Each test restarts the server through restartWith,
 * which loads the named plug-ins before SimpleEco. restartWith also hooks a WARNING-level handler
 * to the root logger, so startup warnings gather in a byte buffer. The Vault tests take the
 * registered Economy provider and compare its answers with the plugin's balances and the /balance
 * command. The placeholder test compares each expansion output with the plugin's debug page and
 * its console listing.
 */
package tamir.simpleeco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import me.clip.placeholderapi.PlaceholderAPI;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import standin.Console;
import standin.StandIn;
import standin.StandInPlayer;

class IntegrationsTest extends PluginTest {
    final ByteArrayOutputStream warnings = new ByteArrayOutputStream();
    /**
     * Writes formatted records into warnings. StreamHandler buffers, so it is flushed before the
     * buffer is read.
     */
    final StreamHandler log = new StreamHandler(warnings, new SimpleFormatter());

    /** Restarts the server with these stand-in plug-ins enabled before SimpleEco; warnings are kept. */
    void restartWith(String... plugins) throws Exception {
        // Stopping drops the server PluginTest started, so the named plug-ins are registered
        // before SimpleEco loads and can hook into them.
        StandIn.stop();
        StandIn.start(folder.toFile());
        for (String name : plugins) StandIn.addPlugin(name);
        // The level and handler are set before load, so warnings logged while the plugin enables
        // are caught.
        log.setLevel(Level.WARNING);
        Logger.getLogger("").addHandler(log);
        plugin = StandIn.load(getClass().getClassLoader());
    }

    @Test
    void anotherPluginUsesTheEconomyService() throws Exception {
        restartWith("Vault");
        StandInPlayer alice = join("Alice");
        Economy economy = Bukkit.getServicesManager().getRegistration(Economy.class).getProvider();
        // The number of accounts is counted before the lookups. The check below shows that asking
        // about an unknown name such as "Nobody" returns the 1000 starting balance without adding
        // an entry.
        int accounts = SimpleEco.DATA.balances.size() + SimpleEco.DATA.systemAccounts.size();
        assertEquals(1000, economy.getBalance("Alice"));
        assertEquals(1000, economy.getBalance("Nobody"));
        assertEquals(accounts, SimpleEco.DATA.balances.size() + SimpleEco.DATA.systemAccounts.size());
        assertTrue(economy.depositPlayer(alice, 250).transactionSuccess());
        // Withdrawing 5000 from a 1250 balance fails, and the response still reports the unchanged
        // 1250.
        EconomyResponse refused = economy.withdrawPlayer(alice, 5000);
        assertFalse(refused.transactionSuccess());
        assertEquals(1250, refused.balance);
        // 1250 - 50 = 1200, which /balance prints with a thousands separator.
        assertTrue(economy.withdrawPlayer("Alice", 50).transactionSuccess());
        run(alice, "/balance");
        assertTrue(messages(alice).contains("[Eco] Balance: $1,200"), messages(alice).toString());
        // After the player quits, the OfflinePlayer overloads still find the balance: has is true
        // at exactly 1200 and false at 1201.
        StandIn.quit(alice);
        assertTrue(economy.has(alice, 1200));
        assertFalse(economy.has(alice, 1201));
        // The overload with a world name uses the same account: 1200 - 200 = 1000.
        assertTrue(economy.withdrawPlayer(alice, "world", 200).transactionSuccess());
        assertEquals(1000, economy.getBalance(alice));
        assertEquals(EconomyResponse.ResponseType.NOT_IMPLEMENTED, economy.bankBalance("Alice").type);
    }

    @Test
    void economyAccountsAreTheSavedBalances() throws Exception {
        restartWith("Vault");
        Economy economy = Bukkit.getServicesManager().getRegistration(Economy.class).getProvider();
        // createPlayerAccount returns true only the first time for a name; the second call for
        // "Town" returns false.
        assertFalse(economy.hasAccount("Town"));
        assertTrue(economy.createPlayerAccount("Town"));
        assertFalse(economy.createPlayerAccount("Town"));
        assertTrue(economy.hasAccount("Town"));
        assertTrue(economy.hasAccount(join("Alice")));
    }

    @Test
    void placeholdersMatchTheDebugPage() throws Exception {
        restartWith("PlaceholderAPI");
        StandInPlayer alice = join("Alice");
        join("Bob");
        console("eco give Alice 500");
        // Alice starts at 1000 and is given 500, so 1500. That puts her above Bob's 1000, at rank
        // 1.
        assertEquals("1500", PlaceholderAPI.setPlaceholders(alice, "%simpleeco_balance%"));
        assertEquals("Rank 1", PlaceholderAPI.setPlaceholders(alice, "Rank %simpleeco_rank%"));
        // Runs the console handler registered for papi with the argument reload, then checks that
        // the expansion still answers afterwards.
        Console.LINES.get("papi").accept(new String[] {"reload"});
        assertEquals("1500", PlaceholderAPI.setPlaceholders(alice, "%simpleeco_balance%"));
        run(alice, "/eco placeholders");
        int rows = 0;
        // Each debug-page item named after a %simpleeco_ placeholder has its expected output as
        // the first lore line. Exactly 18 such rows must be found.
        for (ItemStack item : alice.getOpenInventory().getTopInventory().getContents()) {
            String name = item == null ? "" : StandIn.strip(item.getItemMeta().getDisplayName());
            if (!name.startsWith("%simpleeco_")) continue;
            assertEquals(StandIn.strip(item.getItemMeta().getLore().get(0)), "Output: " + PlaceholderAPI.setPlaceholders(alice, name));
            rows++;
        }
        assertEquals(18, rows);
        console("eco placeholders");
        // The console form prints lines ending in "placeholder -> output". A null player is used
        // here for the server-wide total.
        assertTrue(StandIn.consoleSender().messages().stream().anyMatch(line -> line.endsWith(
            "%simpleeco_server_total_money% -> " + PlaceholderAPI.setPlaceholders(null, "%simpleeco_server_total_money%"))));
        // With the placeholders module off, the placeholder text comes back unexpanded.
        console("eco module placeholders false");
        assertEquals("%simpleeco_balance%", PlaceholderAPI.setPlaceholders(alice, "%simpleeco_balance%"));
    }

    @Test
    void startsWithoutVaultOrPlaceholderApi() throws Exception {
        restartWith();
        assertTrue(plugin.isEnabled());
        assertNull(Bukkit.getServicesManager().getRegistration(Economy.class));
        // Flushing pushes buffered records into warnings. An empty string means nothing at WARNING
        // or above was logged while starting without those plug-ins.
        log.flush();
        assertEquals("", warnings.toString());
    }
}
