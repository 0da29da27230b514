/*
 * Copies the plugin's anti-xray choices into Paper's world-defaults YAML and per-dimension YAML
 * files, then logs a protection summary. load calls applyAntiXray, which writes the defaults file
 * at once and queues values for the overworld, nether and end folders. Folders that already exist
 * are written straight away and dropped from the queue. enable, which needs load to have run
 * first, retries the rest once and then forgets them. writeAntiXray saves a file only when some
 * value differs.
 */
package tamir.simpleeco;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import org.bukkit.Bukkit;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/** Paper server settings that Simple Eco manages. */
final class PaperProtection {
	static final String GRIM = "GrimAC";
	private static final String BACKUP_SUFFIX = ".before-simpleeco";
	private static final String ANTI_XRAY = "anticheat.anti-xray.";
	/**
	 * Set by load and cleared by enable, so the per-world retry happens at most once per start.
	 */
	private static AntiXrayWorlds antiXrayWorlds;

	private PaperProtection() {}

	static void load(JavaPlugin plugin) {
		Path configFile = plugin.getDataFolder().toPath().resolve("config.json");
		var config = EcoConfig.peekAntiXray(configFile);
		// With management off nothing is written and Paper's own files are left as they are.
		if (config.manageServerConfig)
			try {
				antiXrayWorlds = applyAntiXray(config, Path.of("config"), Bukkit.getWorldContainer().toPath(),
					levelName(), Edition.on.mc().startsWith("1."));
			} catch (Exception e) {
				plugin
					.getLogger()
					.severe("Could not write Paper anti-xray settings: " + e);
			}
	}

	static void enable(JavaPlugin plugin) {
		// True only when a queued folder now exists and its file was written, e.g. a nether folder
		// created during startup.
		if (antiXrayWorlds != null && antiXrayWorlds.writeNewWorlds())
			plugin
				.getLogger()
				.info("New world: nether and end anti-xray settings apply after the next restart; until then they use the overworld settings.");
		antiXrayWorlds = null;
		plugin.getLogger().info(
			"Protection: anti-xray " + antiXrayStatus(EcoConfig.current().antiXray)
				+ ", " + (SmpGuard.grimActive()
					? "Grim is installed too, so Guard's reach, speed and fly checks stand by"
					: "Simple Eco Guard runs every check")
				+ ".");
	}

	/**
	 * "off" also covers the master switch on with both overworld and nether off; the end is never
	 * counted because it always gets OFF.
	 */
	private static String antiXrayStatus(EcoConfig.AntiXray config) {
		if (!config.manageServerConfig)
			return "using Paper's own settings";
		return config.enabled && (config.overworld || config.nether)
			? "on (engine mode " + config.engineMode + ")" : "off";
	}

	static AntiXrayWorlds applyAntiXray(EcoConfig.AntiXray config, Path paperConfigDir, Path worldContainer,
			String levelName, boolean legacyDimensionPaths) throws IOException {
		boolean master = config.enabled;
		// Legacy layouts keep each dimension in a sibling folder; newer ones nest
		// them under the level folder.
		Path overworld = legacyDimensionPaths ? worldContainer.resolve(levelName)
			: worldContainer.resolve(levelName).resolve("dimensions/minecraft/overworld");
		Path nether = legacyDimensionPaths ? worldContainer.resolve(levelName + "_nether")
			: worldContainer.resolve(levelName).resolve("dimensions/minecraft/the_nether");
		Path end = legacyDimensionPaths ? worldContainer.resolve(levelName + "_the_end")
			: worldContainer.resolve(levelName).resolve("dimensions/minecraft/the_end");
		// The master switch gates each dimension, so overworld is on only if both enabled and
		// overworld are true.
		var overworldValue = new Values(master && config.overworld, config, config.overworldMaxHeight,
			config.overworldHiddenBlocks, config.overworldReplacementBlocks);
		// The defaults file is written at load whether or not any world folder exists yet.
		writeAntiXray(paperConfigDir.resolve("paper-world-defaults.yml"), overworldValue);
		// LinkedHashMap keeps overworld, nether, end as the write order.
		var pending = new AntiXrayWorlds(new LinkedHashMap<>());
		pending.pending().put(overworld, overworldValue);
		pending.pending()
			.put(nether, new Values(master && config.nether, config, config.netherMaxHeight,
				config.netherHiddenBlocks, config.netherReplacementBlocks));
		// OFF writes only enabled: false, so its null block lists are never copied.
		pending.pending().put(end, Values.OFF);
		pending.writeExisting();
		return pending;
	}

	/** Per-world settings still waiting for their world folder to exist. */
	record AntiXrayWorlds(java.util.Map<Path, Values> pending) {
		void writeExisting() throws IOException {
			var iterator = pending.entrySet().iterator();
			while (iterator.hasNext()) {
				var world = iterator.next();
				// Missing folders stay queued for the retry in writeNewWorlds.
				if (!Files.isDirectory(world.getKey()))
					continue;
				writeAntiXray(world.getKey().resolve("paper-world.yml"), world.getValue());
				// Removing through the iterator avoids a ConcurrentModificationException while
				// looping.
				iterator.remove();
			}
		}

		boolean writeNewWorlds() {
			int before = pending.size();
			try {
				writeExisting();
			} catch (IOException e) {
				SimpleEco.LOGGER.error("Could not write per-world anti-xray settings.", e);
			}
			// If an IOException stops the loop part way, entries written before it are already
			// removed and still count.
			return pending.size() < before;
		}
	}

	record Values(boolean enabled, int engineMode, int maxBlockHeight,
			int updateRadius, boolean lavaObscures, boolean usePermission,
			List<String> hiddenBlocks, List<String> replacementBlocks) {
		static final Values OFF = new Values(false, 0, 0, 0, false, false, null, null);

		Values(boolean enabled, EcoConfig.AntiXray config, int maxBlockHeight, List<String> hiddenBlocks,
				List<String> replacementBlocks) {
			this(enabled, config.engineMode, maxBlockHeight, config.updateRadius, config.lavaObscures, config.usePermission,
				hiddenBlocks, replacementBlocks);
		}
	}

	static boolean writeAntiXray(Path configFile, Values config) throws IOException {
		var yaml = new YamlConfiguration();
		boolean existing = Files.exists(configFile);
		if (existing)
			try (var input = Files.newBufferedReader(configFile, StandardCharsets.UTF_8)) {
				yaml.load(input);
			} catch (InvalidConfigurationException e) {
				throw new IOException("Invalid YAML in " + configFile, e);
			}
		// Checked before any edits, so it records whether the file already had an anti-xray
		// section.
		boolean replace = yaml.contains("anticheat.anti-xray");
		// When disabled, only the enabled key is set; any other anti-xray keys in the file stay as
		// they were.
		boolean changed = set(yaml, "enabled", config.enabled());
		if (config.enabled()) {
			changed |= set(yaml, "engine-mode", config.engineMode());
			changed |= set(yaml, "max-block-height", config.maxBlockHeight());
			changed |= set(yaml, "update-radius", config.updateRadius());
			changed |= set(yaml, "lava-obscures", config.lavaObscures());
			changed |= set(yaml, "use-permission", config.usePermission());
			changed |= set(yaml, "hidden-blocks", new ArrayList<>(config.hiddenBlocks()));
			changed |= set(yaml, "replacement-blocks", new ArrayList<>(config.replacementBlocks()));
		}
		if (!changed)
			return false;

		Files.createDirectories(configFile.getParent());
		var backup = configFile.resolveSibling(configFile.getFileName() + BACKUP_SUFFIX);
		// An existing backup is never overwritten, so it keeps the first copy from before any
		// edit.
		if (existing && replace && Files.notExists(backup))
			Files.copy(configFile, backup);
		yaml.save(configFile.toFile());
		return true;
	}

	private static boolean set(YamlConfiguration yaml, String key, Object value) {
		Object current = yaml.get(ANTI_XRAY + key);
		// Loaded numbers may not be Integer, so they are cut to int; a stored 64 then equals the
		// Integer 64 and causes no rewrite.
		if (current instanceof Number existing && value instanceof Integer)
			current = existing.intValue();
		// Elements are turned into strings so a loaded list compares equal to the List<String>
		// being set.
		if (current instanceof List<?> list)
			current = list.stream().map(String::valueOf).toList();
		if (Objects.equals(current, value))
			return false;
		yaml.set(ANTI_XRAY + key, value);
		return true;
	}

	private static String levelName() {
		var properties = new Properties();
		try (var input = Files.newBufferedReader(Path.of("server.properties"), StandardCharsets.UTF_8)) {
			properties.load(input);
		} catch (IOException ignored) {}
		// An unreadable file, a missing key or a blank value all give "world".
		String name = properties.getProperty("level-name", "world").trim();
		return name.isEmpty() ? "world" : name;
	}
}
