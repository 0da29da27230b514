/*
 * Bukkit entry point that ties SimpleEco to the server lifecycle: onEnable points the logger at
 * the plugin, loads data through SimpleEco.init, then starts the per-tick timer and registers
 * listeners, commands and optional integrations. onDisable sells open sell boxes and flushes
 * pending player saves before SimpleEco.shutdown writes the economy.
 */
package tamir.simpleeco;

import org.bukkit.plugin.java.JavaPlugin;

public final class SimpleEcoPlugin extends JavaPlugin {
	/**
	 * Set in onEnable and cleared at the end of onDisable; SimpleEco.refreshFeatureAccess skips
	 * its work while it is null.
	 */
	private static SimpleEcoPlugin instance;
	private VaultEconomyBridge vaultBridge;

	public static SimpleEcoPlugin get() { return instance; }

	@Override
	public void onLoad() {
		// Skipped on editions without the Paper protection features.
		if (Edition.on.full()) PaperProtection.load(this);
	}

	@Override
	public void onEnable() {
		instance = this;
		SimpleEco.LOGGER = new PluginLogger(getLogger());
		// A folder that cannot be created only logs a warning; init still runs against that path.
		if (!getDataFolder().exists() && !getDataFolder().mkdirs()) {
			getLogger().warning("Could not create the plugin data folder; using defaults.");
		}
		SimpleEco.init(getDataFolder().toPath());
		if (Edition.on.full()) {
			PaperProtection.enable(this);
		} else {
			getLogger().info("Protection: this is a Bukkit/Spigot server, so anti-xray, the Underground Hider and hidden player"
				+ " health are off (they need Paper). " + (SmpGuard.grimActive()
				? "Grim is installed too, so Guard's reach, speed and fly checks stand by." : "Simple Eco Guard runs every check."));
		}
		// Runs every tick from the first, with SimpleEco.serverTick before teleports and the
		// guard.
		getServer().getScheduler().runTaskTimer(this, () -> { SimpleEco.serverTick(); TeleportManager.tick(); SmpGuard.tick(); }, 1L, 1L);
		getServer().getPluginManager().registerEvents(new EcoListeners(), this);
		SmpGuard.init();
		getServer().getPluginManager().registerEvents(new SmpGuard(), this);
		Edition.on.init(this);
		EcoCommands.register(this);
		FeatureCommands.register(this);
		vaultBridge = VaultEconomyBridge.tryRegister(this);
		EcoPlaceholders.tryRegister(this);
		// Re-apply the price-derived recipe caps once everything is registered.
		getServer().getScheduler().runTask(this, () -> PriceManager.applyRecipeCaps());
		getLogger().info("SimpleEco enabled.");
	}

	@Override
	public void onDisable() {
		SellBoxMenu.sellAllOpen();
		SimpleEco.flushPlayerSaves();
		SimpleEco.shutdown();
		if (vaultBridge != null) {
			vaultBridge.unregister();
			vaultBridge = null;
		}
		getLogger().info("SimpleEco disabled.");
		instance = null;
	}
}
