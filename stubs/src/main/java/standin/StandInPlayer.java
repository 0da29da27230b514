// Stand-in server (see README): an online player: identity, place, health, inventory and window, and what it receives.
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class StandInPlayer implements Player, InventoryHolder {
    final StandInServer server;
    final String name;
    final UUID id;
    final int entityId;
    final long joinedTick;
    final StandInPlayerInventory inventory = new StandInPlayerInventory(this);
    final StandInInventory crafting = new StandInInventory(this, 5, "Crafting", InventoryType.CRAFTING);
    final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    final Set<UUID> hidden = new HashSet<>();
    final List<String> messages = new CopyOnWriteArrayList<>();
    /** Permissions set on this player, over the plugin.yml defaults. */
    public final Map<String, Boolean> permissions = new HashMap<>();
    Location location;
    GameMode gameMode = GameMode.SURVIVAL;
    boolean sneaking, online = true;
    public int ping;
    double health = 20;
    StandInView view;
    ItemStack cursor;
    /** The last window drawn for this player, to redraw only on change. */
    String shown;
    String actionBar, kickReason;
    /** The command labels last sent to the client (after PlayerCommandSendEvent). */
    List<String> commands = List.of();

    StandInPlayer(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        entityId = ++server.entityIds;
        joinedTick = server.scheduler.tick;
        location = server.worlds.get("world").getSpawnLocation();
        try {
            String[] saved = Files.readString(dataFile()).split(" ");
            location = new Location(server.worlds.get(saved[0]), Double.parseDouble(saved[1]), Double.parseDouble(saved[2]),
                    Double.parseDouble(saved[3]), Float.parseFloat(saved[4]), Float.parseFloat(saved[5]));
        } catch (IOException | RuntimeException none) {
            // First join: at the spawn.
        }
    }

    public Object getHandle() { return StandIn.playerHandle.apply(this); }

    /** What the player received in chat, colour codes stripped. */
    public List<String> messages() { return messages; }
    public String actionBar() { return actionBar; }
    public String kickReason() { return kickReason; }
    public List<String> commands() { return commands; }
    public ItemStack cursor() { return cursor; }
    public void setGameMode(GameMode mode) { gameMode = mode; }
    public void setSneaking(boolean value) { sneaking = value; }

    private Path dataFile() { return server.folder.toPath().resolve("world/playerdata/" + id + ".txt"); }

    // ---- what the player receives ----

    @Override public void sendMessage(String message) { StandIn.receive(name, message, messages); }
    @Override public void sendMessage(Component message) { sendMessage(StandIn.plain(message)); }
    @Override public void sendActionBar(Component message) { bar(StandIn.plain(message)); }

    private void bar(String text) {
        actionBar = StandIn.strip(text);
        StandIn.print("[" + name + " action bar] " + actionBar);
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override public void sendMessage(BaseComponent... components) { StandInPlayer.this.sendMessage(StandIn.plain(components)); }
            @Override public void sendMessage(ChatMessageType type, BaseComponent component) {
                if (type == ChatMessageType.ACTION_BAR) bar(StandIn.plain(component)); else sendMessage(component);
            }
        };
    }

    @Override
    public void kickPlayer(String reason) {
        if (!online) return;
        kickReason = StandIn.strip(reason);
        StandIn.print("[" + name + " kicked] " + kickReason);
        server.quit(this);
    }

    // ---- windows ----

    @Override public StandInPlayerInventory getInventory() { return inventory; }
    @Override public InventoryView getOpenInventory() { return view != null ? view : new StandInView(crafting, this, "Crafting"); }

    @Override
    public InventoryView openInventory(Inventory inv) {
        closeInventory();
        view = new StandInView(inv, this, inv instanceof StandInInventory s ? s.title : "");
        showChanges();
        return view;
    }

    /** Closes the open window (InventoryCloseEvent); an item held on the cursor goes back into the inventory. Shown at the tick's end. */
    @Override
    public void closeInventory() {
        if (view == null) return;
        StandInView closed = view;
        view = null;
        server.pluginManager.callEvent(new InventoryCloseEvent(closed, this));
        // What does not fit is lost here; the game drops the rest of the carried stack at the
        // player's feet.
        if (cursor != null) inventory.addItem(cursor);
        cursor = null;
    }

    /** Prints the open window when it opened, closed or changed since last shown. */
    void showChanges() {
        String now = view == null ? null : StandIn.render(name, view.getTopInventory(), view.title(), cursor);
        if (Objects.equals(now, shown)) return;
        StandIn.print(now != null ? now : "[" + name + " inventory] closed");
        shown = now;
    }

    /**
     * A click on a raw slot of the open window: top slots first, then the player's main inventory (9-35) and hotbar (0-8).
     * Unless cancelled: shift moves the stack across, left swaps with the cursor (or merges), right takes half or puts one.
     */
    public void click(int raw, ClickType click) {
        if (view == null) return;
        Inventory top = view.getTopInventory(), clicked = raw < 0 || raw >= top.getSize() + 36 ? null : raw < top.getSize() ? top : inventory;
        int slot = raw < top.getSize() ? raw : raw - top.getSize() < 27 ? raw - top.getSize() + 9 : raw - top.getSize() - 27;
        boolean shift = click == ClickType.SHIFT_LEFT || click == ClickType.SHIFT_RIGHT, right = click == ClickType.RIGHT;
        InventoryClickEvent event = new InventoryClickEvent(view, this, clicked, raw, click, shift);
        server.pluginManager.callEvent(event);
        if (event.isCancelled() || clicked == null || view == null) return;
        ItemStack item = clicked.getItem(slot);
        if (shift) {
            if (item == null) return;
            clicked.setItem(slot, null);
            ItemStack left = (clicked == top ? inventory : top).addItem(item).get(0);
            clicked.setItem(slot, left);
        } else if (cursor != null && item != null && item.isSimilar(cursor)) {
            int n = Math.min(right ? 1 : cursor.getAmount(), item.getMaxStackSize() - item.getAmount());
            item.setAmount(item.getAmount() + n);
            cursor.setAmount(cursor.getAmount() - n);
        } else if (right && cursor == null && item != null) {
            cursor = item.clone();
            cursor.setAmount((item.getAmount() + 1) / 2);
            item.setAmount(item.getAmount() - cursor.getAmount());
            clicked.setItem(slot, item);
        } else if (right && cursor != null && item == null) {
            ItemStack one = cursor.clone();
            one.setAmount(1);
            clicked.setItem(slot, one);
            cursor.setAmount(cursor.getAmount() - 1);
        } else {
            // Any other click type, such as DROP, NUMBER_KEY, MIDDLE or a double click, ends in
            // this swap here, while the game gives each its own action.
            clicked.setItem(slot, cursor);
            cursor = item;
        }
        if (cursor != null && cursor.getAmount() <= 0) cursor = null;
    }

    // ---- place and movement ----

    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public Location getEyeLocation() { return getLocation().add(0, sneaking ? 1.27 : 1.62, 0); }
    @Override public double getWidth() { return 0.6; }
    @Override public double getHeight() { return sneaking ? 1.5 : 1.8; }
    @Override public Vector getVelocity() { return new Vector(); }

    @Override
    public BoundingBox getBoundingBox() {
        return new BoundingBox(location.getX() - 0.3, location.getY(), location.getZ() - 0.3,
                location.getX() + 0.3, location.getY() + getHeight(), location.getZ() + 0.3);
    }

    /** Moves without events, as walking does. */
    public void move(Location to) { location = to.clone(); }

    /** Fires PlayerTeleportEvent and, unless cancelled, moves (PlayerChangedWorldEvent when the world changes). */
    @Override
    public boolean teleport(Location to) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), to.clone());
        server.pluginManager.callEvent(event);
        if (event.isCancelled() || event.getTo() == null) return false;
        World from = getWorld();
        // The open window stays open here, whereas CraftBukkit closes a player's open inventory on
        // teleport.
        location = event.getTo().clone();
        if (from != getWorld()) server.pluginManager.callEvent(new PlayerChangedWorldEvent(this));
        return true;
    }

    @Override public boolean teleport(Entity destination) { return teleport(destination.getLocation()); }

    /** The other players and the items lying in the world within the distances. */
    @Override
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        // Only players and dropped items are considered here; Bukkit looks at every kind of entity
        // in the box.
        List<Entity> all = new ArrayList<>(server.players.values()), near = new ArrayList<>();
        all.addAll(((StandInWorld) getWorld()).drops);
        for (Entity e : all) {
            Location l = e.getLocation();
            if (e != this && l.getWorld() == getWorld() && Math.abs(l.getX() - location.getX()) <= x
                    && Math.abs(l.getY() - location.getY()) <= y && Math.abs(l.getZ() - location.getZ()) <= z) near.add(e);
        }
        return near;
    }

    @Override
    public Block getTargetBlockExact(int maxDistance) {
        Location eye = getEyeLocation();
        RayTraceResult hit = getWorld().rayTraceBlocks(eye, eye.getDirection(), maxDistance, org.bukkit.FluidCollisionMode.NEVER, false);
        return hit == null ? null : hit.getHitBlock();
    }

    @Override
    public boolean isClimbing() {
        Material at = location.getBlock().getType();
        // Scaffolding and the _PLANT parts of vines, such as WEEPING_VINES_PLANT, don't count
        // here, though the game's climbable blocks include them.
        return at == Material.LADDER || at.name().endsWith("VINE") || at.name().endsWith("VINES");
    }

    // ---- state ----

    @Override public UUID getUniqueId() { return id; }
    @Override public int getEntityId() { return entityId; }
    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean isOp() { return server.isOp(name); }
    @Override public boolean hasPermission(String permission) { return server.hasPermission(this, permission); }
    @Override public GameMode getGameMode() { return gameMode; }
    /**
     * Derived from the game mode here; in Bukkit it is a separate flag that plug-ins can set in
     * any game mode.
     */
    @Override public boolean getAllowFlight() { return gameMode == GameMode.CREATIVE || gameMode == GameMode.SPECTATOR; }
    @Override public boolean isSneaking() { return sneaking; }
    @Override public int getPing() { return ping; }
    @Override public double getHealth() { return health; }
    @Override public boolean isDead() { return health <= 0; }
    @Override public int getTicksLived() { return (int) (server.scheduler.tick - joinedTick); }
    /**
     * Fixed at 0 here; in the game it counts down after the player takes damage.
     */
    @Override public int getNoDamageTicks() { return 0; }
    @Override public List<Entity> getPassengers() { return new ArrayList<>(); }
    @Override public boolean isInsideVehicle() { return false; }
    @Override public boolean leaveVehicle() { return false; }
    @Override public boolean isGlowing() { return false; }
    @Override public boolean isGliding() { return false; }
    @Override public boolean isRiptiding() { return false; }
    @Override public boolean isSleeping() { return false; }
    @Override public boolean isHandRaised() { return false; }
    @Override public boolean hasPotionEffect(PotionEffectType type) { return false; }

    @Override
    public void setOp(boolean op) {
        if (op) server.ops.add(name.toLowerCase()); else server.ops.remove(name.toLowerCase());
        updateCommands();
    }

    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        // Every attribute gets an instance here whose value is its default, with no base value or
        // modifiers; Bukkit gives null for attributes the entity does not have.
        return attributes.computeIfAbsent(attribute, a -> new AttributeInstance() {
            @Override public double getValue() { return a.getDefaultValue(); }
        });
    }

    /** Sends the command labels the player may use, after PlayerCommandSendEvent has trimmed them. */
    @Override
    public void updateCommands() {
        List<String> labels = new ArrayList<>();
        server.commands.forEach((label, c) -> {
            if (c.getPermission() == null || Arrays.stream(c.getPermission().split(";")).anyMatch(this::hasPermission)) labels.add(label);
        });
        PlayerCommandSendEvent event = new PlayerCommandSendEvent(this, labels);
        server.pluginManager.callEvent(event);
        commands = List.copyOf(event.getCommands());
    }

    /** Writes the player's place to world/playerdata, read back on the next join. */
    @Override
    public void saveData() {
        try {
            Files.createDirectories(dataFile().getParent());
            // Only the world, position and facing are written here; the game's player data also
            // keeps inventory, health and the rest.
            Files.writeString(dataFile(), getWorld().getName() + " " + location.getX() + " " + location.getY() + " " + location.getZ()
                    + " " + location.getYaw() + " " + location.getPitch());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override public void updateInventory() {}
    /**
     * Does nothing here, not even a printed line; Bukkit sends the sound to the client.
     */
    @Override public void playSound(Location location, Sound sound, float volume, float pitch) {}
    @Override public void showPlayer(Plugin plugin, Player player) { showEntity(plugin, player); }
    @Override public void hidePlayer(Plugin plugin, Player player) { hideEntity(plugin, player); }

    /** Prints "[name] sees Bob again" (or "item DIAMOND") when the entity was hidden. */
    @Override
    public void showEntity(Plugin plugin, Entity entity) {
        // The plug-in is ignored here, so one plug-in's show undoes another's hide; CraftBukkit
        // shows the entity again only once every plug-in that hid it has shown it.
        if (hidden.remove(entity.getUniqueId())) StandIn.print("[" + name + "] sees " + seen(entity) + " again");
    }

    /** Prints "[name] no longer sees Bob" when the entity was shown. */
    @Override
    public void hideEntity(Plugin plugin, Entity entity) {
        if (hidden.add(entity.getUniqueId())) StandIn.print("[" + name + "] no longer sees " + seen(entity));
    }

    private static String seen(Entity entity) { return entity instanceof StandInItem i ? "item " + i.stack.getType() : ((Player) entity).getName(); }

    /** Whether this player sees the other (not hidden by a plug-in). */
    public boolean canSee(Entity other) { return !hidden.contains(other.getUniqueId()); }

    @Override public String toString() { return "StandInPlayer{" + name + "}"; }
}
