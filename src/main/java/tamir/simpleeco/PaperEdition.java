/*
 * Supplies the Paper-only side of Edition, registering itself as an event listener when init runs
 * so that attacks and resource reloads reach the handlers. Attacks are cancelled whenever
 * SmpGuard.attack returns true, and every resource reload reapplies the recipe caps. The remaining
 * overrides read server health and version from Bukkit or build Adventure components for prompts
 * and the action bar. The static noTypes flag is shared by all instances.
 */
package tamir.simpleeco;

import io.papermc.paper.event.player.PrePlayerAttackEntityEvent;
import io.papermc.paper.event.server.ServerResourcesReloadedEvent;
import io.papermc.paper.registry.TypedKey;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemType;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.plugin.Plugin;

/** Feature implementations that only exist on Paper servers. */
final class PaperEdition extends Edition implements Listener {
	/**
	 * Once true, ids returns null at once and never touches the typed recipe-choice API again.
	 */
	private static boolean noTypes; // set once the typed recipe-choice API turned out to be missing

	@Override
	boolean full() {
		return true;
	}

	@Override
	void init(Plugin plugin) {
		// Without this registration neither handler below would ever fire.
		Bukkit.getPluginManager().registerEvents(this, plugin);
	}

	/**
	 * Attacks already cancelled by another listener are skipped.
	 */
	@EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
	public void onAttack(PrePlayerAttackEntityEvent event) {
		if (SmpGuard.attack(event.getPlayer(), event.getAttacked())) event.setCancelled(true);
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onReload(ServerResourcesReloadedEvent event) {
		PriceManager.applyRecipeCaps();
	}

	@Override
	double tps() {
		// Index 0 is the shortest of the averaging windows Paper reports.
		return Bukkit.getTPS()[0];
	}

	@Override
	long[] nspt() {
		return Bukkit.getServer().getTickTimes();
	}

	@Override
	String mc() {
		return Bukkit.getMinecraftVersion();
	}

	@Override
	void ask(Player to, String prompt, String accept, String deny) {
		// Legacy section-sign colour codes in the prompt are parsed, and each button runs its
		// command when clicked.
		to.sendMessage(LegacyComponentSerializer.legacySection().deserialize(prompt)
				.append(Component.text("[ACCEPT]", NamedTextColor.GREEN).clickEvent(ClickEvent.runCommand(accept)))
				.append(Component.text(" "))
				.append(Component.text("[DENY]", NamedTextColor.RED).clickEvent(ClickEvent.runCommand(deny))));
	}

	@Override
	void bar(Player player, String message) {
		// An empty message sends an empty component, which clears the bar.
		player.sendActionBar(message.isEmpty() ? Component.empty() : Component.text(message));
	}

	@Override
	boolean none(RecipeChoice choice) {
		return RecipeChoice.empty().equals(choice);
	}

	@Override
	List<String> ids(RecipeChoice choice) {
		if (noTypes) return null;
		try {
			// Null tells callers the choice cannot be listed as item types.
			if (!(choice instanceof RecipeChoice.ItemTypeChoice typed)) return null;
			List<String> result = new ArrayList<>();
			for (TypedKey<ItemType> key : typed.itemTypes().values()) if (key != null) result.add(key.key().asString());
			return result;
		} catch (LinkageError unavailable) {
			noTypes = true;
			return null;
		}
	}

	@Override
	String ver(Plugin plugin) {
		return plugin.getPluginMeta().getVersion();
	}

	@Override
	Path dir() {
		return Bukkit.getPluginsFolder().toPath();
	}
}
