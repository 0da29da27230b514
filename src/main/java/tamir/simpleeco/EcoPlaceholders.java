package tamir.simpleeco;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Answers %simpleeco_...% through PlaceholderAPI. Only EcoPlaceholderExpansion touches the
 * PlaceholderAPI types, so this class loads without PlaceholderAPI.
 */
final class EcoPlaceholders {
	private EcoPlaceholders() {}

	/** Registers the expansion when the placeholders module is on and PlaceholderAPI is enabled. */
	static boolean tryRegister(JavaPlugin plugin) {
		if (!SimpleEco.moduleEnabled("placeholders") || !plugin.getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
			return false;
		}
		return new EcoPlaceholderExpansion(plugin).register();
	}
}
