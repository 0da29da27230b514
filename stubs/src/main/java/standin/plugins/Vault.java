// Stand-in for the Vault plug-in (see README): present on the server, and the console line vault.
package standin.plugins;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import standin.Console;
import standin.StandIn;

public class Vault extends JavaPlugin {
    @Override
    public void onEnable() {
        Console.LINES.put("vault", this::line);
    }

    /**
     * vault <player> balance|has <n>|deposit <n>|withdraw <n>: uses the economy service as another plug-in would,
     * by OfflinePlayer for a player who has joined before (online or not), by name otherwise.
     */
    private void line(String[] args) {
        RegisteredServiceProvider<Economy> registration = getServer().getServicesManager().getRegistration(Economy.class);
        if (registration == null) {
            StandIn.print("[Vault] no economy service");
            return;
        }
        Economy economy = registration.getProvider();
        OfflinePlayer player = null;
        for (OfflinePlayer known : getServer().getOfflinePlayers()) if (known.getName().equalsIgnoreCase(args[0])) player = known;
        if (args[1].equals("balance")) {
            StandIn.print("[Vault] " + args[0] + " has " + economy.format(player == null ? economy.getBalance(args[0]) : economy.getBalance(player)));
            return;
        }
        double amount = Double.parseDouble(args[2]);
        if (args[1].equals("has")) {
            StandIn.print("[Vault] " + args[0] + " has " + economy.format(amount) + ": " + (player == null ? economy.has(args[0], amount) : economy.has(player, amount)));
            return;
        }
        EconomyResponse response = args[1].equals("deposit")
            ? (player == null ? economy.depositPlayer(args[0], amount) : economy.depositPlayer(player, amount))
            : (player == null ? economy.withdrawPlayer(args[0], amount) : economy.withdrawPlayer(player, amount));
        StandIn.print("[Vault] " + args[1] + " " + economy.format(amount) + (response.transactionSuccess() ? " done" : " refused: " + response.errorMessage)
            + ", balance " + economy.format(response.balance));
    }
}
