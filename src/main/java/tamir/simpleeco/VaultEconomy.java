package tamir.simpleeco;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The Vault economy over SimpleEco's balances; loaded only after VaultEconomyBridge found Vault.
 * Amounts are rounded to whole money.
 */
final class VaultEconomy implements Economy {
	private JavaPlugin plugin;

	void register(JavaPlugin plugin) {
		this.plugin = plugin;
		plugin.getServer().getServicesManager().register(Economy.class, this, plugin, ServicePriority.Normal);
	}

	void unregister() {
		plugin.getServer().getServicesManager().unregister(this);
	}

	@Override
	public String format(double amount) {
		return SimpleEco.formatMoney(Math.round(amount));
	}

	@Override
	public double getBalance(String name) {
		return SimpleEco.balance(account(name, false));
	}

	@Override
	public EconomyResponse withdrawPlayer(String name, double amount) {
		UUID id = account(name, true);
		return response(Math.round(amount), id, SimpleEco.take(id, Math.round(amount)), "Insufficient funds");
	}

	@Override
	public EconomyResponse depositPlayer(String name, double amount) {
		UUID id = account(name, true);
		long value = Math.round(amount);
		if (value > 0L) SimpleEco.add(id, value);
		return response(value, id, value > 0L, "Cannot deposit a negative or zero amount");
	}

	/**
	 * A known player's id, looked up without creating an account. Any other name is a non-player
	 * account (a town, a bank) with an id made from the name, marked as a system account once written.
	 */
	private static UUID account(String name, boolean write) {
		Commands.PlayerTarget target = Commands.resolveTarget(name);
		if (target != null) return target.uuid();
		UUID id = UUID.nameUUIDFromBytes(("SimpleEco:" + name).getBytes(StandardCharsets.UTF_8));
		if (write) SimpleEco.setSystemAccount(id, true);
		return id;
	}

	private static EconomyResponse response(long amount, UUID id, boolean done, String error) {
		return new EconomyResponse(done ? amount : 0, SimpleEco.balance(id),
			done ? EconomyResponse.ResponseType.SUCCESS : EconomyResponse.ResponseType.FAILURE, done ? null : error);
	}
}
