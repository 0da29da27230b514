/*
 * Covers three separate cases: a bank withdrawal while the wallet is negative, paging in the
 * currencies menu, and whether two loads of the bot config match.
 */
package tamir.simpleeco;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import com.google.gson.Gson;

import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInPlayer;

/** Plain slips of issue 9 (MarketTest checks the extreme-inflation one); each test failed before its mend. */
class SlipsTest extends PluginTest {
    @Test
    void playerInDebtCanWithdrawFromTheBank() {
        StandInPlayer alice = join("Alice");
        // Negative balances have to be allowed, or the wallet could not start at -50.
        EcoConfig.current().allowNegativeBalances = true;
        SimpleEco.setBalance(alice.getUniqueId(), -50L);
        SimpleEco.DATA.bankBalances.put(alice.getUniqueId().toString(), 100L);
        // The whole 30 is paid out even though the wallet is below zero, and the wallet moves from
        // -50 to -20.
        assertEquals(30L, SimpleEco.withdrawFromBank(alice.getUniqueId(), 30L));
        assertEquals(-20L, SimpleEco.balance(alice.getUniqueId()));
    }

    @Test
    void the28thCurrencyIsOnTheSecondPage() {
        StandInPlayer alice = join("Alice");
        // Ids and names are zero-padded, c01 to c28, so the text order matches the creation order.
        for (int i = 1; i <= 28; i++) console("currency create c" + (i < 10 ? "0" : "") + i + " C" + (i < 10 ? "0" : "") + i);
        ItemStack next = new EcoMenu(alice, EcoMenu.Page.CURRENCIES, 0, "").getInventory().getItem(53);
        // substring(2) skips the first two characters of the display name.
        assertEquals("Next Page", next.getItemMeta().getDisplayName().substring(2));
        // The 28th currency is in slot 11 of page 1.
        ItemStack last = new EcoMenu(alice, EcoMenu.Page.CURRENCIES, 1, "").getInventory().getItem(11);
        assertEquals("C28", last.getItemMeta().getDisplayName().substring(2));
    }

    @Test
    void firstRunPricesWithTheSameCurveAsLaterRuns(@TempDir Path dir) {
        Path file = dir.resolve("economy-bot.json");
        Gson gson = new Gson();
        // The first load runs with no file in the empty folder. Matching its JSON against a second
        // load checks that a first start and a later start give the same settings.
        assertEquals(gson.toJson(EconomyBotConfig.load(file)), gson.toJson(EconomyBotConfig.load(file)));
    }
}
