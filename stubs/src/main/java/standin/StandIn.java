// Stand-in server (see README): the statics that tests and the console use, and the hooks the Paper part sets.
package standin;

import java.io.File;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Function;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public final class StandIn {
    public static StandInServer server;
    public static Function<StandInPlayer, Object> playerHandle = p -> null;
    public static Function<StandInWorld, Object> worldHandle = w -> null;
    public static Function<Material, BlockData> blockData = StandInBlockData::new;
    /** Runs first on an attack; true = cancelled, and the Bukkit damage event is not fired. */
    public static BiPredicate<Player, Entity> preAttack = (p, e) -> false;
    private static int chats;

    private StandIn() {}

    /** Starts a server in the folder (plugins/, world folders and server.properties are made there). */
    public static StandInServer start(File folder) throws Exception { return server = new StandInServer(folder); }

    /** Adds and enables a stand-in plug-in: the class standin.plugins.<name>, or a bare plug-in of that name. */
    public static JavaPlugin addPlugin(String name) throws ReflectiveOperationException {
        JavaPlugin plugin;
        try {
            plugin = (JavaPlugin) Class.forName("standin.plugins." + name).getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException none) {
            plugin = new JavaPlugin() {};
        }
        // A stand-in plug-in with commands has its plugin.yml beside its class, as <name>.yml.
        try (java.io.InputStream yml = plugin.getClass().getResourceAsStream(name + ".yml")) {
            return enable(server.addPlugin(plugin, yml != null ? new PluginDescriptionFile(yml) : new PluginDescriptionFile(name, "1.0", plugin.getClass().getName())));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Loads (onLoad) and enables (onEnable) a plug-in jar. */
    public static JavaPlugin load(File jar) throws Exception { return enable(server.loadPlugin(jar)); }

    /** Loads and enables the plug-in whose plugin.yml the class loader finds (tests: the test class path). */
    public static JavaPlugin load(ClassLoader loader) throws Exception { return enable(server.loadPlugin(loader)); }

    private static JavaPlugin enable(JavaPlugin plugin) {
        server.pluginManager.enablePlugin(plugin);
        return plugin;
    }

    public static void stop() { server.stop(); }

    /** Runs n ticks. */
    public static void tick(int n) { for (int i = 0; i < n; i++) server.tick(); }

    public static StandInPlayer join(String name) { return server.join(name); }
    public static void quit(Player player) { server.quit((StandInPlayer) player); }

    /** The online player of that name; IllegalArgumentException if none. */
    public static StandInPlayer player(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException("no player " + name + " online");
        return (StandInPlayer) p;
    }

    /** The player types a command line (leading slash optional). */
    public static boolean command(Player player, String line) {
        return server.dispatchCommand(player, line.startsWith("/") ? line.substring(1) : line);
    }

    /** The console types a command line. */
    public static boolean console(String line) { return server.dispatchCommand(server.console, line); }

    public static StandInConsoleSender consoleSender() { return server.console; }

    /**
     * The player chats: a line starting with / is a command; otherwise AsyncPlayerChatEvent runs on a chat thread,
     * is waited for, and unless cancelled every online player receives "<name> message".
     */
    public static void chat(Player player, String message) throws InterruptedException {
        if (message.startsWith("/")) {
            command(player, message);
            return;
        }
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, message);
        Thread thread = new Thread(() -> server.pluginManager.callEvent(event), "Async Chat Thread - #" + chats++);
        thread.start();
        thread.join();
        if (event.isCancelled()) return;
        for (Player p : server.getOnlinePlayers()) p.sendMessage("<" + player.getName() + "> " + event.getMessage());
    }

    /** Gives the player items: into the hand slot (replacing it) or into the inventory; returns what did not fit. */
    public static ItemStack give(Player player, Material type, int amount, boolean hand) {
        ItemStack item = new ItemStack(type, amount);
        if (hand) {
            player.getInventory().setItemInMainHand(item);
            return null;
        }
        return player.getInventory().addItem(item).get(0);
    }

    public static void setBlock(World world, int x, int y, int z, Material type) { world.getBlockAt(x, y, z).setType(type); }

    /** The player digs (BlockDamageEvent) and breaks (BlockBreakEvent) the block; true if it became air. */
    public static boolean breakBlock(Player player, int x, int y, int z) {
        Block block = player.getWorld().getBlockAt(x, y, z);
        BlockDamageEvent damage = new BlockDamageEvent(player, block);
        server.pluginManager.callEvent(damage);
        if (damage.isCancelled()) return false;
        BlockBreakEvent event = new BlockBreakEvent(player, block);
        server.pluginManager.callEvent(event);
        if (event.isCancelled()) return false;
        block.setType(Material.AIR);
        return true;
    }

    /** The player places a block (the type given, or the one in hand, which uses one up outside creative); BlockPlaceEvent may undo it. */
    public static boolean place(Player player, int x, int y, int z, Material type) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (type == null) type = hand.getType();
        if (!type.isBlock() || type.isAir()) return false;
        Block block = player.getWorld().getBlockAt(x, y, z);
        Material before = block.getType();
        block.setType(type);
        BlockPlaceEvent event = new BlockPlaceEvent(player, block);
        server.pluginManager.callEvent(event);
        if (event.isCancelled()) {
            block.setType(before);
            return false;
        }
        if (hand.getType() == type && player.getGameMode() != GameMode.CREATIVE) {
            hand.setAmount(hand.getAmount() - 1);
            player.getInventory().setItemInMainHand(hand);
        }
        return true;
    }

    /** The player right-clicks the block (PlayerInteractEvent); unless cancelled a chest or barrel opens (not when sneaking with an item). */
    public static void use(Player player, int x, int y, int z) {
        Block block = player.getWorld().getBlockAt(x, y, z);
        PlayerInteractEvent event = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, EquipmentSlot.HAND, block);
        server.pluginManager.callEvent(event);
        boolean container = block.getType() == Material.CHEST || block.getType() == Material.BARREL;
        if (event.isCancelled() || !container || player.isSneaking() && !player.getInventory().getItemInMainHand().getType().isAir()) return;
        player.openInventory(((StandInWorld) block.getWorld()).container(x, y, z));
    }

    /** The player swings the main arm. */
    public static void swing(Player player) {
        server.pluginManager.callEvent(new PlayerAnimationEvent(player, PlayerAnimationType.ARM_SWING));
    }

    /**
     * The player hits the target: preAttack first, then EntityDamageByEntityEvent (ENTITY_ATTACK, 1 damage); unless cancelled
     * the target's health drops, and at 0 it respawns at the spawn with full health. True if the hit landed.
     */
    public static boolean attack(Player player, Entity target) {
        if (preAttack.test(player, target)) return false;
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(player, target, DamageCause.ENTITY_ATTACK, 1.0);
        server.pluginManager.callEvent(event);
        if (event.isCancelled()) return false;
        if (target instanceof StandInPlayer p) {
            p.health = Math.max(0, p.health - event.getDamage());
            if (p.health == 0) {
                p.sendMessage("You died!");
                p.health = p.getAttribute(org.bukkit.attribute.Attribute.MAX_HEALTH).getValue();
                p.location = server.worlds.get("world").getSpawnLocation();
            }
        }
        return true;
    }

    // ---- output ----

    public static synchronized void print(String line) { System.out.println(line); }

    /** Removes the colour and format codes. */
    public static String strip(String text) { return text == null ? null : text.replaceAll("(?i)\u00A7[0-9a-fk-orx]", ""); }

    /** Records what someone received and prints it, one "[name] line" per line. */
    static void receive(String name, String message, List<String> into) {
        String text = strip(message);
        into.add(text);
        for (String line : text.split("\n", -1)) print("[" + name + "] " + line);
    }

    /** The text of an adventure component; a part that runs a command on click is followed by "(command)". */
    static String plain(Component c) {
        StringBuilder b = new StringBuilder(c instanceof TextComponent t ? t.content() : "");
        for (Component child : c.children()) b.append(plain(child));
        var click = c.clickEvent();
        if (click != null && click.action() == net.kyori.adventure.text.event.ClickEvent.Action.RUN_COMMAND) b.append('(').append(click.value()).append(')');
        return b.toString();
    }

    /** The text of chat components, marking click commands the same way. */
    static String plain(BaseComponent... parts) {
        StringBuilder b = new StringBuilder();
        for (BaseComponent c : parts) {
            b.append(c instanceof net.md_5.bungee.api.chat.TextComponent t ? t.getText() : "");
            if (c.getExtra() != null) b.append(plain(c.getExtra().toArray(new BaseComponent[0])));
            var click = c.getClickEvent();
            if (click != null && click.getAction() == net.md_5.bungee.api.chat.ClickEvent.Action.RUN_COMMAND) b.append('(').append(click.getValue()).append(')');
        }
        return b.toString();
    }

    /** A window as printed: "[name inventory] title", then one line per non-empty slot, then the cursor. */
    static String render(String name, Inventory inventory, String title, ItemStack cursor) {
        StringBuilder b = new StringBuilder("[" + name + " inventory] " + strip(title));
        for (int i = 0; i < inventory.getSize(); i++) if (inventory.getItem(i) != null) b.append("\n  slot ").append(i).append(": ").append(describe(inventory.getItem(i)));
        if (cursor != null) b.append("\n  cursor: ").append(describe(cursor));
        return b.toString();
    }

    /** DIAMOND x1 "Name" | lore | lore */
    static String describe(ItemStack item) {
        StringBuilder b = new StringBuilder(item.getType() + " x" + item.getAmount());
        ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
        if (meta != null && meta.hasDisplayName()) b.append(" \"").append(strip(meta.getDisplayName())).append('"');
        if (meta != null && meta.hasLore()) for (String line : meta.getLore()) b.append(" | ").append(strip(line));
        return b.toString();
    }

    /** Moves the player without events (walking). */
    public static void move(Player player, double x, double y, double z, float yaw, float pitch) {
        ((StandInPlayer) player).move(new Location(player.getWorld(), x, y, z, yaw, pitch));
    }
}
