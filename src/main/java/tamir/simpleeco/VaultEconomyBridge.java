package tamir.simpleeco;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Offers SimpleEco's balances to other plug-ins as the Vault economy. Only VaultEconomy touches the
 * Vault types, so this class loads without Vault.
 */
final class VaultEconomyBridge {
	private final VaultEconomy economy;

	private VaultEconomyBridge(VaultEconomy economy) {
		this.economy = economy;
	}

	/** Registers the economy service when Vault is enabled; null without Vault. */
	static VaultEconomyBridge tryRegister(JavaPlugin plugin) {
		if (!plugin.getServer().getPluginManager().isPluginEnabled("Vault")) return null;
		VaultEconomyBridge bridge = new VaultEconomyBridge(new VaultEconomy());
		bridge.economy.register(plugin);
		plugin.getLogger().info("Vault found: SimpleEco is the economy provider.");
		return bridge;
	}

	void unregister() {
		economy.unregister();
	}
}
