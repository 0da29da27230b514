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

	/**
	 * The values of the /eco placeholders page (the player rows of EcoMenu and the two server-wide
	 * lines it prints to the console); null for an unknown name or a player row without a player.
	 */
	@Override
	public String onPlaceholderRequest(Player player, String params) {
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
