// Stand-in server (see README): the in-memory server behind Bukkit: worlds, players, plug-ins, commands, recipes, ticks.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class StandInServer implements Server {
    final File folder;
    final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    final Map<UUID, StandInPlayer> players = new LinkedHashMap<>();
    /** Everyone who has joined since the start, online or not. */
    final Map<UUID, StandInPlayer> known = new LinkedHashMap<>();
    final StandInScheduler scheduler = new StandInScheduler();
    final StandInPluginManager pluginManager = new StandInPluginManager();
    final StandInServices services = new StandInServices();
    final StandInConsoleSender console = new StandInConsoleSender();
    /** Command labels (names first, then aliases, then both as <plugin>:<label>) to commands. */
    final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    /** Permissions from plugin.yml: name to default ("op", "true", "false", "not op") and children. */
    final Map<String, Perm> permissions = new HashMap<>();
    final Set<String> ops = new HashSet<>();
    final List<Recipe> recipes = new ArrayList<>();
    final long[] tickTimes = new long[100];
    final Thread mainThread = Thread.currentThread();
    int entityIds;

    record Perm(String def, Map<String, Boolean> children) {}

    public StandInServer(File folder) throws IOException {
        this.folder = folder;
        logToStdout();
        Files.createDirectories(new File(folder, "plugins").toPath());
        File properties = new File(folder, "server.properties");
        // The file is written but never read here, so its settings have no effect.
        if (!properties.exists()) Files.writeString(properties.toPath(), "level-name=world\nview-distance=10\n");
        for (World.Environment env : World.Environment.values()) {
            String name = env == World.Environment.NORMAL ? "world" : env == World.Environment.NETHER ? "world_nether" : "world_the_end";
            worlds.put(name, new StandInWorld(name, env));
            Files.createDirectories(new File(folder, name).toPath());
        }
        // Only these few recipes are seeded, where a real server starts with every vanilla recipe.
        for (String metal : List.of("IRON", "GOLD", "DIAMOND")) {
            Material block = Material.valueOf(metal + "_BLOCK"), ingot = Material.valueOf(metal.equals("DIAMOND") ? metal : metal + "_INGOT");
            String b = block.getKey().getKey(), i = ingot.getKey().getKey();
            recipes.add(new ShapedRecipe(NamespacedKey.minecraft(b), new ItemStack(block)).shape("###", "###", "###").setIngredient('#', ingot));
            recipes.add(new ShapelessRecipe(NamespacedKey.minecraft(i + "_from_" + b), new ItemStack(ingot, 9)).addIngredient(block));
        }
        recipes.add(new ShapelessRecipe(NamespacedKey.minecraft("oak_planks"), new ItemStack(Material.OAK_PLANKS, 4)).addIngredient(Material.OAK_LOG));
        recipes.add(new ShapedRecipe(NamespacedKey.minecraft("bread"), new ItemStack(Material.BREAD)).shape("###").setIngredient('#', Material.WHEAT));
        recipes.add(new ShapedRecipe(NamespacedKey.minecraft("stick"), new ItemStack(Material.STICK, 4)).shape("#", "#").setIngredient('#', Material.OAK_PLANKS));
        Bukkit.setServer(this);
        try {
            Class.forName("standin.paper.PaperSide").getMethod("install").invoke(null);
        } catch (ClassNotFoundException absent) {
            // Spigot: no Paper part on the class path.
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Paper part failed to install", e);
        }
    }

    /** Log lines go to standard output as "[LEVEL] [logger] message". */
    private static void logToStdout() {
        Logger root = Logger.getLogger("");
        for (Handler h : root.getHandlers()) root.removeHandler(h);
        root.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                String text = "[" + r.getLevel() + "] [" + r.getLoggerName() + "] " + new SimpleFormatter().formatMessage(r);
                if (r.getThrown() != null) { StringWriter w = new StringWriter(); r.getThrown().printStackTrace(new PrintWriter(w)); text += "\n" + w.toString().strip(); }
                StandIn.print(text);
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
    }

    // ---- plug-ins ----

    /** Loads a plug-in jar the way the server does: its own class loader whose parent is the server's. */
    public JavaPlugin loadPlugin(File jar) throws Exception {
        return loadPlugin(new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader()));
    }

    /** Reads plugin.yml from the loader, creates the main class, registers its commands and permissions, calls onLoad. */
    public JavaPlugin loadPlugin(ClassLoader loader) throws Exception {
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalArgumentException("no plugin.yml");
            description = new PluginDescriptionFile(in);
        }
        // Depend entries in plugin.yml are not checked, where Bukkit refuses to load a plug-in
        // whose dependency is missing.
        return addPlugin((JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance(), description);
    }

    @SuppressWarnings("unchecked")
    JavaPlugin addPlugin(JavaPlugin plugin, PluginDescriptionFile description) {
        plugin.init(this, description, new File(new File(folder, "plugins"), description.getName()));
        pluginManager.plugins.put(description.getName(), plugin);
        List<PluginCommand> added = new ArrayList<>();
        description.getCommands().forEach((name, settings) -> {
            Map<String, Object> s = settings == null ? Map.of() : settings;
            PluginCommand command = new PluginCommand(name, plugin);
            Object aliases = s.get("aliases");
            command.setAliases(aliases instanceof List<?> l ? l.stream().map(String::valueOf).toList() : aliases == null ? List.of() : List.of(aliases.toString()));
            if (s.get("permission") != null) command.setPermission(s.get("permission").toString());
            if (s.get("permission-message") != null) command.setPermissionMessage(s.get("permission-message").toString());
            if (s.get("usage") != null) command.setUsage(s.get("usage").toString());
            commands.putIfAbsent(name.toLowerCase(Locale.ROOT), command);
            added.add(command);
        });
        // Because of putIfAbsent, an alias registered earlier keeps a label that a later plug-in
        // uses as a command name, where Bukkit lets a name replace an alias.
        for (PluginCommand c : added) for (String alias : c.getAliases()) commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), c);
        // Every name and alias also as <plugin>:<label>; a plain label of the same text keeps winning.
        String prefix = description.getName().toLowerCase(Locale.ROOT) + ":";
        for (PluginCommand c : added) {
            commands.putIfAbsent(prefix + c.getName().toLowerCase(Locale.ROOT), c);
            for (String alias : c.getAliases()) commands.putIfAbsent(prefix + alias.toLowerCase(Locale.ROOT), c);
        }
        if (description.getMap().get("permissions") instanceof Map<?, ?> perms) {
            perms.forEach((name, value) -> {
                Map<?, ?> p = value instanceof Map<?, ?> m ? m : Map.of();
                Map<String, Boolean> children = new LinkedHashMap<>();
                if (p.get("children") instanceof Map<?, ?> c) c.forEach((k, v) -> children.put(k.toString().toLowerCase(Locale.ROOT), !Boolean.FALSE.equals(v)));
                if (p.get("children") instanceof List<?> c) c.forEach(k -> children.put(k.toString().toLowerCase(Locale.ROOT), true));
                permissions.put(name.toString().toLowerCase(Locale.ROOT), new Perm(p.get("default") == null ? "op" : p.get("default").toString(), children));
            });
        }
        plugin.onLoad();
        return plugin;
    }

    /** Disables every plug-in in reverse order, then disconnects the players. */
    public void stop() {
        List<Plugin> all = new ArrayList<>(pluginManager.plugins.values());
        for (int i = all.size() - 1; i >= 0; i--) pluginManager.disablePlugin(all.get(i));
        for (StandInPlayer p : new ArrayList<>(players.values())) p.kickPlayer("Server closed");
    }

    // ---- players ----

    /** A player joins at the spawn (or where the saved data left them): PlayerJoinEvent, then the command list. */
    public StandInPlayer join(String name) {
        if (getPlayerExact(name) != null) throw new IllegalStateException(name + " is already online");
        StandInPlayer p = new StandInPlayer(this, name);
        players.put(p.id, p);
        known.put(p.id, p);
        pluginManager.callEvent(new PlayerJoinEvent(p));
        p.updateCommands();
        return p;
    }

    /** The open window is closed, then PlayerQuitEvent, and the player's data saved. */
    void quit(StandInPlayer p) {
        p.closeInventory();
        pluginManager.callEvent(new PlayerQuitEvent(p));
        p.saveData();
        p.online = false;
        players.remove(p.id);
    }

    // ---- permissions ----

    boolean hasPermission(StandInPlayer player, String name) {
        boolean op = isOp(player.name);
        Map<String, Boolean> set = new HashMap<>();
        permissions.forEach((perm, p) -> { if (byDefault(p.def, op)) grant(set, perm, true, 0); });
        player.permissions.forEach((perm, value) -> grant(set, perm.toLowerCase(Locale.ROOT), value, 0));
        name = name.toLowerCase(Locale.ROOT);
        Boolean value = set.get(name);
        if (value != null) return value;
        Perm p = permissions.get(name);
        return p != null ? byDefault(p.def, op) : op;
    }

    /** Sets the permission and, through plugin.yml children, the ones it implies (a false child flips). */
    private void grant(Map<String, Boolean> set, String name, boolean value, int depth) {
        set.put(name, value);
        Perm p = permissions.get(name);
        if (p != null && depth < 16) p.children.forEach((child, childValue) -> grant(set, child, childValue == value, depth + 1));
    }

    private static boolean byDefault(String def, boolean op) {
        return switch (def.toLowerCase(Locale.ROOT).replace(" ", "")) {
            case "true" -> true;
            case "false" -> false;
            case "notop", "!op" -> !op;
            default -> op;
        };
    }

    boolean isOp(String name) { return ops.contains(name.toLowerCase(Locale.ROOT)); }

    // ---- commands ----

    @Override
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.split(" ");
        // Only plug-in commands are in this map, and built-in server commands such as help are
        // not, so they come back as unknown.
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            // This returns the executor's result, while Bukkit's command map reports true whenever
            // a command was found.
            return command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable e) {
            Logger.getLogger("Server").log(Level.SEVERE, "Unhandled exception executing command '" + line + "' in plugin " + command.getPlugin().getName(), e);
            sender.sendMessage("\u00A7cAn internal error occurred while attempting to perform this command.");
            return false;
        }
    }

    /** The completions for a partly typed command line (without the slash); a player's first word from the labels sent to it. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        Collection<String> labels = sender instanceof StandInPlayer p ? p.commands : commands.keySet();
        if (parts.length == 1) return labels.stream().filter(label -> label.startsWith(parts[0].toLowerCase(Locale.ROOT))).toList();
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        return command == null ? List.of() : command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    // ---- ticks ----

    /** Packets from clients, handled on the main thread at the start of the next tick. */
    public final Queue<Runnable> packets = new ConcurrentLinkedQueue<>();

    /** Runs one tick: the clients' packets, the due tasks, then each player's window is redrawn if it changed. */
    public void tick() {
        long start = System.nanoTime();
        for (Runnable packet; (packet = packets.poll()) != null; ) packet.run();
        scheduler.tick();
        for (StandInPlayer p : new ArrayList<>(players.values())) p.showChanges();
        tickTimes[(int) (scheduler.tick % tickTimes.length)] = System.nanoTime() - start;
    }

    // ---- Server ----

    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players.values()); }
    @Override public Player getPlayer(UUID id) { return players.get(id); }
    @Override public OfflinePlayer[] getOfflinePlayers() { return known.values().toArray(new OfflinePlayer[0]); }
    @Override public World getWorld(String name) { return worlds.get(name); }
    @Override public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }
    @Override public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public Inventory createInventory(InventoryHolder owner, int size, String title) { return new StandInInventory(owner, size, title, InventoryType.CHEST); }
    @Override public BlockData createBlockData(Material material) { return StandIn.blockData.apply(material); }
    /**
     * Fixed at 10, where a real server takes it from server.properties.
     */
    @Override public int getViewDistance() { return 10; }
    @Override public File getWorldContainer() { return folder; }
    @Override public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }
    @Override public String getBukkitVersion() { return "1.21.4-R0.1-SNAPSHOT"; }
    /**
     * Always 20, whatever tickTimes measures, where Paper reports averages of real tick times.
     */
    @Override public double[] getTPS() { return new double[] {20, 20, 20}; }
    @Override public String getMinecraftVersion() { return "1.21.4"; }
    @Override public File getPluginsFolder() { return new File(folder, "plugins"); }
    @Override public long[] getTickTimes() { return tickTimes.clone(); }
    @Override public StandInServices getServicesManager() { return services; }
    @Override public Iterator<Recipe> recipeIterator() { return new ArrayList<>(recipes).iterator(); }
    /**
     * Recipes are appended even when their key is already taken, where the real server returns
     * false for a duplicate key.
     */
    @Override public boolean addRecipe(Recipe recipe) { return recipes.add(recipe); }
    @Override public StandInScheduler getScheduler() { return scheduler; }
    @Override public StandInPluginManager getPluginManager() { return pluginManager; }

    @Override
    public Player getPlayerExact(String name) {
        for (StandInPlayer p : players.values()) if (p.name.equalsIgnoreCase(name)) return p;
        return null;
    }

    /** An online player or an item lying in a world. */
    @Override
    public Entity getEntity(UUID id) {
        if (players.containsKey(id)) return players.get(id);
        for (StandInWorld world : worlds.values()) for (StandInItem item : world.drops) if (item.id.equals(id)) return item;
        return null;
    }
}
