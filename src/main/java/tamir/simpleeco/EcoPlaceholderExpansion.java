package tamir.simpleeco;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** The simpleeco expansion; loaded only after EcoPlaceholders found PlaceholderAPI. */
final class EcoPlaceholderExpansion extends PlaceholderExpansion {
	private final JavaPlugin plugin;

	EcoPlaceholderExpansion(JavaPlugin plugin) {
		this.plugin = plugin;
	}

	@Override
	public String getIdentifier() {
		return SimpleEco.PLACEHOLDER_ID;
	}

	@Override
	public String getAuthor() {
		return "tamir";
	}

	@Override
	public String getVersion() {
		return plugin.getDescription().getVersion();
	}

	/** Stays registered when PlaceholderAPI reloads. */
	@Override
	public boolean persist() {
		return true;
	}

	/**
	 * The values of the /eco placeholders page (the player rows of EcoMenu and the two server-wide
	 * lines it prints to the console); null while the placeholders module is off, for an unknown
	 * name, or for a player row without a player.
	 */
	@Override
	public String onPlaceholderRequest(Player player, String params) {
		if (!SimpleEco.moduleEnabled("placeholders")) return null;
		if (params.equals("server_total_money")) return MoneyUtil.money(LeaderboardCache.totalMoney());
		if (params.equals("server_players_tracked")) return String.valueOf(LeaderboardCache.playersTracked());
		if (player == null) return null;
		String name = "%" + SimpleEco.PLACEHOLDER_ID + "_" + params + "%";
		for (String[] row : EcoMenu.placeholderRows(player)) {
			if (row[0].equals(name)) return row[1];
		}
		return null;
	}
}
