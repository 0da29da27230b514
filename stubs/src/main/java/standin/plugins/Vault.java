// Stand-in for the Vault plug-in (see README): present on the server, and the console line vault.
package standin.plugins;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import standin.Console;
import standin.StandIn;

public class Vault extends JavaPlugin {
    @Override
    public void onEnable() {
        Console.LINES.put("vault", this::line);
    }

    /** vault <player> balance|deposit <n>|withdraw <n>: uses the economy service as another plug-in would. */
    private void line(String[] args) {
        RegisteredServiceProvider<Economy> registration = getServer().getServicesManager().getRegistration(Economy.class);
        if (registration == null) {
            StandIn.print("[Vault] no economy service");
            return;
        }
        Economy economy = registration.getProvider();
        if (args[1].equals("balance")) {
            StandIn.print("[Vault] " + args[0] + " has " + economy.format(economy.getBalance(args[0])));
            return;
        }
        double amount = Double.parseDouble(args[2]);
        EconomyResponse response = args[1].equals("deposit") ? economy.depositPlayer(args[0], amount) : economy.withdrawPlayer(args[0], amount);
        StandIn.print("[Vault] " + args[1] + " " + economy.format(amount) + (response.transactionSuccess() ? " done" : " refused: " + response.errorMessage)
            + ", balance " + economy.format(response.balance));
    }
}
