package tamir.simpleeco;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.IntPredicate;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageAbortEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * The bridge between Bukkit and the engine in {@link Guard}: hooks, scheduled
 * sweeps, packet rewriting, and the anti esp/chunk hider output path.
 *
 * <p>Also hosts the gameplay checks (combat, mining, placing, inventory and
 * movement), whose flag data lives on the player's {@link Guard.PlayerState}.
 */
@SuppressWarnings({"PMD", "CPD-START"})
final class SmpGuard implements Listener {
    // 5_242_880 bytes is 5 MiB. The size is checked before each append, so the file can run past
    // this by one line before it rotates.
    private static final long LOG_LIMIT = 5_242_880L;
    // Maps a chunk data object to the floor its first rewrite used. The weak keys let entries go
    // once that data is no longer referenced. WeakHashMap is not thread safe, so every access
    // takes its monitor.
    private static final Map<Object, Integer> REWRITTEN = new WeakHashMap<>();
    // Recorded as a chunk's sent floor when the shared data held another viewer's rewrite. It is
    // one above Integer.MIN_VALUE, so it never equals the "nothing hidden" marker.
    private static final int RESEND = Integer.MIN_VALUE + 1;

    // These plain collections are only touched from the event handlers and tick() in this class.
    // Only the health maps and swingArrivals are concurrent, because other threads use them.
    private static final Map<UUID, Motion> motion = new HashMap<>();
    private static final Map<Pair, VisibilityCheck> visibility
            = new HashMap<>();
    /** Entity id to max health, read by the packet health mask. */
    static final Map<Integer, Float> playerHealth
            = new ConcurrentHashMap<>();
    /** player uuid to entity id, refreshed every tick. */
    private static final Map<UUID, Integer> entityIds
            = new ConcurrentHashMap<>();
    /** whether the health mask is worth running this tick (read by the channel
     *  handler; volatile so its thread sees config changes). */
    private static volatile boolean healthMasked;
    // Per-tick budget of anti esp rays for entities. tick() refills it from config, and seen()
    // spends one per ray.
    private static int rays = 400;
    private static final Set<Pair> hiddenPlayers = new HashSet<>();
    private static final Map<UUID, Set<UUID>> hiddenEntities
            = new HashMap<>();

    // Arrival times (nanoTime) of swing packets per player, kept as a queue so
    // several swings in one tick each keep their own time. The queue is
    // bounded so a bursting client cannot grow it without limit.
    private static final Map<UUID, Queue<Long>> swingArrivals
            = new ConcurrentHashMap<>();

    private static final int MAX_QUEUED_SWINGS = 64;
    private static volatile LayerHider.SolidIds fakeRock;
    // Lazily computed by sectionFluidCount(). Null means it has not been decided yet.
    private static Boolean fluidCount;
    private static boolean warnedFormat;
    private static boolean warnedReflection;
    // Counts server ticks since enable. Motion and VisibilityCheck store deadlines in these units,
    // and clear() resets it to 0.
    private static long tick;
    // nanoTime of the last 5-tick sample. 0 means there has been no sample yet.
    private static long sampledAt;

    /** True when Grim is loaded, so the fallback checks stand down. */
    static boolean grimActive() {
        return Bukkit.getPluginManager().isPluginEnabled("GrimAC");
    }

    // Installs the engine hooks and sets up the players already online.
    static void init() {
        Guard.init(new PaperHooks());
        for (Player online : Bukkit.getOnlinePlayers()) {
            joined(online);
        }
    }

    /** True when a check may currently run. */
    private static boolean active(GuardCheck check) {
        EcoConfig.AntiCheat config = Guard.config();
        EcoConfig.CheckSettings settings = config.check(check);
        // A fallback check whose settings say onlyWithoutGrim stays off while GrimAC is enabled.
        return config.enabled && settings.enabled
                && (!check.fallback || !settings.onlyWithoutGrim || !grimActive());
    }

    /** Whether the checks skip this player: staff who see everything, Bedrock
     *  players when configured, players in their grace period, or a server
     *  too slow to measure fairly. */
    private static boolean exempt(Player player) {
        EcoConfig.AntiCheat config = Guard.config();
        UUID id = player.getUniqueId();
        // Creative, spectator, exempt-listed and bypass players are never checked.
        if (seesEverything(player)) {
            return true;
        }
        // Bedrock players are exempt when the config says so.
        if (config.exemptBedrock && GuardEngine.bedrock(id)) {
            return true;
        }
        // Arrival and teleport grace: the client can be stale for a moment.
        if (System.currentTimeMillis() < Guard.state(id).graceUntil) {
            return true;
        }
        // Server lag.
        return GuardEngine.tooLaggy(config, 0, Edition.on.tps());
    }

    /** The ping and tps mitigations for the reach and wallhit checks. */
    private static boolean laggy(Player player) {
        EcoConfig.AntiCheat config = Guard.config();
        return GuardEngine.tooLaggy(config,
                config.maxPingMs > 0 ? ping(player) : 0, 20.0);
    }

    /** The client's reported ping, or 0 if the platform does not expose it. */
    static int ping(Player player) {
        try {
            return player.getPing();
        } catch (UnsupportedOperationException ignored) {
            return 0;
        }
    }

    /** True when the player has a legitimate reason to see through walls. */
    private static boolean seesEverything(Player player) {
        return player.getGameMode() == GameMode.CREATIVE
                || player.getGameMode() == GameMode.SPECTATOR
                || Guard.exemptListed(player.getUniqueId())
                || player.hasPermission("simpleeco.anticheat.bypass");
    }

    private static GuardEngine.Result flag(Player player, GuardCheck check,
                                           double weight, String detail) {
        return Guard.flag(player.getUniqueId(), player.getName(), check, weight, detail);
    }

    // ---------------------------------------------------------------------
    // Combat
    // ---------------------------------------------------------------------

    /**
     * Runs the combat checks for one attack.
     *
     * @return true if the check decided the hit should be blocked
     */
    static boolean attack(Player sender, Entity target) {
        // The global switch is tested before exempt(), so a disabled anticheat does no per-player
        // work.
        if (!Guard.config().enabled || exempt(sender)) {
            return false;
        }
        EcoConfig.AntiCheat config = Guard.config();
        Guard.PlayerState state = Guard.state(sender.getUniqueId());
        long now = System.currentTimeMillis();
        boolean block = false;

        // --- killaura: hit angle, busy hands and multi target ---
        if (active(GuardCheck.KILLAURA)) {
            // Attacking while a container is open is impossible for a human.
            if (sender.getOpenInventory().getTopInventory().getType() != InventoryType.CRAFTING) {
                block |= flag(sender, GuardCheck.KILLAURA, 2.0,
                        "attacked with a container open").block();
            }
            // Attacking while using an item (blocking, eating, drawing).
            if (sender.isHandRaised()) {
                block |= flag(sender, GuardCheck.KILLAURA, 1.0,
                        "attacked while using an item").block();
            }

            Location eye = sender.getEyeLocation();
            Vector look = eye.getDirection();
            // The clone keeps the 0.3 growth on each side off the box returned by the entity. A
            // 0.6 wide target is judged as 1.2 wide.
            BoundingBox box = target.getBoundingBox().clone().expand(0.3);
            double angle = GuardDetectors.angleToBox(eye.getX(), eye.getY(), eye.getZ(),
                    look.getX(), look.getY(), look.getZ(),
                    box.getMinX(), box.getMinY(), box.getMinZ(),
                    box.getMaxX(), box.getMaxY(), box.getMaxZ());
            if (angle > config.value(GuardCheck.KILLAURA, "maxAngle")) {
                block |= flag(sender, GuardCheck.KILLAURA, 1.0, String.format(Locale.ROOT,
                        "hit %.0f degrees off their view", angle)).block();
            }

            // Multi target swinging in one short window: a legitimate mouse
            // swing cannot land on several targets that quickly.
            //
            // During a server lag spike attacks arrive bunched together, so
            // the window is cleared instead of judged.
            if (GuardDetectors.lagSpike(Edition.on.nspt(), 100_000_000L)) {
                state.targets.clear();
            } else if (target instanceof Player) {
                // Only PVP counts: with mobs around it is impossible not to
                // hit several targets within the window.
                int targets = state.targets.record(now, target.getEntityId(),
                        (long) config.value(GuardCheck.KILLAURA, "switchWindow"));
                if (targets >= config.value(GuardCheck.KILLAURA, "switchTargets")) {
                    block |= flag(sender, GuardCheck.KILLAURA, 1.0,
                            targets + " targets in one burst").block();
                }
            }
        }

        // --- autoclicker: block attacks while the swing cps is too high ---
        if (active(GuardCheck.AUTOCLICKER) && config.check(GuardCheck.AUTOCLICKER).block
                && state.clicks.cps(now) > config.value(GuardCheck.AUTOCLICKER, "maxCps")) {
            block = true;
        }

        // --- reach: distance from eye to the nearest point of the box ---
        if (active(GuardCheck.REACH) && !laggy(sender)) {
            // The limit is the range attribute, plus the configured tolerance, plus 0.004 per ms
            // of ping capped at 1.0. For example, 3.0 + 0.5 + (100 ms × 0.004 = 0.4) gives 3.9,
            // and any ping of 250 ms or more adds the full 1.0.
            double reach = attribute(sender, "ENTITY_INTERACTION_RANGE", 3.0)
                    + config.value(GuardCheck.REACH, "tolerance")
                    + Math.min(1.0, ping(sender) * 0.004);
            Location eye = sender.getEyeLocation();
            BoundingBox box = target.getBoundingBox();
            // Clamping each axis gives the point of the box nearest the eye. An eye inside the box
            // yields a distance of 0.
            double x = clamp(eye.getX(), box.getMinX(), box.getMaxX());
            double y = clamp(eye.getY(), box.getMinY(), box.getMaxY());
            double z = clamp(eye.getZ(), box.getMinZ(), box.getMaxZ());
            double distance = eye.toVector().distance(new Vector(x, y, z));
            if (distance > reach) {
                block |= flag(sender, GuardCheck.REACH, 1.0, String.format(Locale.ROOT,
                        "hit from %.2f blocks (max %.2f)", distance, reach)).block();
            }
        }

        // --- wall hit: a clear line of sight to at least one body point ---
        if (active(GuardCheck.WALLHIT) && !laggy(sender) && !canSee(sender, target)) {
            block |= flag(sender, GuardCheck.WALLHIT, 1.0,
                    "hit a target behind blocks").block();
        }
        return block;
    }

    /** True if the eye can see the target's eye, centre or feet. */
    private static boolean canSee(Player sender, Entity target) {
        Location eye = sender.getEyeLocation();
        BoundingBox box = target.getBoundingBox();
        Vector[] points = {
                target instanceof LivingEntity living ? living.getEyeLocation().toVector()
                        : box.getCenter(),
                box.getCenter(),
                new Vector(box.getCenterX(), box.getMinY() + 0.1, box.getCenterZ())
        };
        for (Vector point : points) {
            if (clearLine(eye, point)) {
                return true;
            }
        }
        return false;
    }

    /** True if no occluding block lies between the two points. */
    private static boolean clearLine(Location from, Vector to) {
        // Step the ray so see through blocks (panes, leaves, bars, ice) do not
        // count, up to a bounded number of hops.
        Location start = from.clone();
        // At most 16 see-through blocks are passed. A ray still blocked after that counts as no
        // line of sight.
        for (int step = 0; step < 16; step++) {
            Vector direction = to.clone().subtract(start.toVector());
            double length = direction.length();
            // The ray has reached the target point.
            if (length < 0.01) {
                return true;
            }
            RayTraceResult hit = start.getWorld().rayTraceBlocks(
                    start, direction.normalize(), length, FluidCollisionMode.NEVER, true);
            if (hit == null || hit.getHitBlock() == null) {
                return true;
            }
            if (hit.getHitBlock().getType().isOccluding()) {
                return false;
            }
            // Pass through the see through block and continue past it.
            start = hit.getHitPosition().add(direction.normalize().multiply(0.05))
                    .toLocation(start.getWorld());
            // Nudge forward until off the hit block so the next trace does not
            // collide with the same block again.
            for (Block inside = start.getBlock(); inside.equals(hit.getHitBlock())
                    && start.toVector().distanceSquared(to) > 1e-4; inside = start.getBlock()) {
                start.add(direction.clone().normalize().multiply(0.1));
            }
        }
        return false;
    }

    /** Records when a swing actually arrived, from the packet executor. */
    static void swingArrived(UUID player, long nanos) {
        Queue<Long> queue = swingArrivals.computeIfAbsent(player,
                ignored -> new ConcurrentLinkedQueue<>());
        queue.add(nanos);
        // A bursting client must not grow the queue without limit.
        while (queue.size() > MAX_QUEUED_SWINGS) {
            queue.poll();
        }
    }

    // ---------------------------------------------------------------------
    // Clicks, mining and placing
    // ---------------------------------------------------------------------

    /**
     * Feeds arm swings that are not aimed at a block into the autoclicker
     * check.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onSwing(PlayerAnimationEvent event) {
        Player player = event.getPlayer();
        // Prefer the moment the packet actually arrived over the tick delayed
        // event, and consume the timestamp so it cannot apply to a later swing.
        Long arrived;
        Queue<Long> arrivals = swingArrivals.get(player.getUniqueId());
        // A timestamp is consumed even for animations other than ARM_SWING, so each animation
        // packet uses up its own arrival time.
        arrived = arrivals == null ? null : arrivals.poll();
        if (event.getAnimationType() != PlayerAnimationType.ARM_SWING) {
            return;
        }
        long now = arrived == null ? System.currentTimeMillis()
                : System.currentTimeMillis() - (System.nanoTime() - arrived) / 1_000_000;
        if (!active(GuardCheck.AUTOCLICKER) || exempt(player)) {
            return;
        }
        Guard.PlayerState state = Guard.state(player.getUniqueId());
        // Ignore swings while mining: a player breaking blocks or with a
        // block under the crosshair is not autoclicking.
        if (state.digging
                || player.getTargetBlockExact((int) Math.ceil(attribute(
                        player, "BLOCK_INTERACTION_RANGE", 4.5))) != null) {
            return;
        }
        EcoConfig.AntiCheat config = Guard.config();
        String reason = state.clicks.click(now,
                config.value(GuardCheck.AUTOCLICKER, "maxCps"),
                config.value(GuardCheck.AUTOCLICKER, "minDeviation"),
                config.value(GuardCheck.AUTOCLICKER, "patternCps"));
        if (reason != null) {
            flag(player, GuardCheck.AUTOCLICKER, 1.0, reason);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDigStart(BlockDamageEvent event) {
        Guard.state(event.getPlayer().getUniqueId()).digging = true;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDigStop(BlockDamageAbortEvent event) {
        Guard.state(event.getPlayer().getUniqueId()).digging = false;
    }

    /**
     * Runs before the block breaks. Breaking too fast, off view or out of
     * reach is flagged, and cancelled when a flag blocks.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        // Only real breaks, not subclassed events fired by other plugins.
        if (event.getClass() != BlockBreakEvent.class) {
            return;
        }
        Player player = event.getPlayer();
        // Digging ends on every real break, even when the nuker check is off, so onSwing stops
        // ignoring swings.
        Guard.state(player.getUniqueId()).digging = false;
        if (!active(GuardCheck.NUKER) || exempt(player)) {
            return;
        }
        EcoConfig.AntiCheat config = Guard.config();
        boolean block = false;
        int rate = Guard.state(player.getUniqueId()).breaks.add(System.currentTimeMillis());
        if (rate > config.value(GuardCheck.NUKER, "maxBreaks")
                && !GuardDetectors.lagSpike(Edition.on.nspt(), 100_000_000L)) {
            block |= flag(player, GuardCheck.NUKER, 1.0, rate + " blocks in one second").block();
        }
        Location eye = player.getEyeLocation();
        Vector look = eye.getDirection();
        Location center = event.getBlock().getLocation().add(0.5, 0.5, 0.5);
        double angle = GuardDetectors.angleToPoint(eye.getX(), eye.getY(), eye.getZ(),
                look.getX(), look.getY(), look.getZ(),
                center.getX(), center.getY(), center.getZ());
        double distance = eye.distance(center);
        // Blocks within 1.5 of the eye are not judged on angle, because a block that close can sit
        // far from the view direction.
        if (angle > config.value(GuardCheck.NUKER, "maxAngle") && distance > 1.5) {
            block |= flag(player, GuardCheck.NUKER, 1.0, String.format(Locale.ROOT,
                    "broke a block %.0f degrees off their view", angle)).block();
        }
        // The allowance is the range attribute plus 1.5. At the default 4.5, that is 6.0 blocks.
        if (distance > attribute(player, "BLOCK_INTERACTION_RANGE", 4.5) + 1.5) {
            block |= flag(player, GuardCheck.NUKER, 1.0,
                    String.format(Locale.ROOT, "broke a block %.1f blocks away", distance)).block();
        }
        if (block) {
            event.setCancelled(true);
        }
    }

    /** After the break, records the dug block and flags xray. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBroken(BlockBreakEvent event) {
        if (event.getClass() != BlockBreakEvent.class) {
            return;
        }
        Player player = event.getPlayer();
        Block broken = event.getBlock();
        Guard.PlayerState state = Guard.state(player.getUniqueId());
        // The dug block is recorded before the active and exempt checks, so the exposure test
        // below knows about earlier digs even from times the check was off.
        state.xray.broke(broken.getX(), broken.getY(), broken.getZ());
        if (!active(GuardCheck.XRAY) || exempt(player)) {
            return;
        }
        String id = broken.getType().getKey().toString();
        long now = System.currentTimeMillis();
        if (GuardDetectors.isStone(id)) {
            state.xray.stone(now);
            return;
        }
        GuardDetectors.XrayTracker.Ore ore = GuardDetectors.ore(id);
        if (ore == null) {
            return;
        }
        // "Exposed" counts air neighbours minus the ones we dug ourselves:
        // breaking the stone in front of a vein must not make the next block
        // look like a blind hit.
        boolean hidden = true;
        for (BlockFace face : new BlockFace[]{BlockFace.UP, BlockFace.DOWN, BlockFace.NORTH,
                BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST}) {
            Block side = broken.getRelative(face);
            // Liquid counts as open, like air.
            boolean open = side.getType().isAir() || side.isLiquid();
            if (open && !state.xray.dugByPlayer(side.getX(), side.getY(), side.getZ())) {
                hidden = false;
                break;
            }
        }
        EcoConfig.AntiCheat config = Guard.config();
        String reason = state.xray.ore(ore, now, broken.getX(), broken.getY(), broken.getZ(),
                hidden,
                (long) (config.value(GuardCheck.XRAY, "window") * 60_000),
                (int) config.value(GuardCheck.XRAY, "minVeins"),
                config.value(GuardCheck.XRAY, "stonePerVein"));
        if (reason != null) {
            flag(player, GuardCheck.XRAY, 1.0, reason);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        if (!active(GuardCheck.FASTPLACE) || exempt(player)) {
            return;
        }
        int rate = Guard.state(player.getUniqueId()).places.add(System.currentTimeMillis());
        // Because of the short-circuit, a flag is only raised when the rate is over the limit, and
        // the place is cancelled only when that flag blocks.
        if (rate > Guard.config().value(GuardCheck.FASTPLACE, "maxPlaces")
                && flag(player, GuardCheck.FASTPLACE, 1.0,
                rate + " blocks placed in one second").block()) {
            event.setCancelled(true);
        }
    }

    // ---------------------------------------------------------------------
    // Inventory
    // ---------------------------------------------------------------------

    /** Inventory clicks in a rate no human can produce. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        // Clicks in our own menus are never counted.
        if (event.getView().getTopInventory().getHolder() instanceof EcoMenu
                || event.getView().getTopInventory().getHolder() instanceof SellBoxMenu) {
            return;
        }
        if (!active(GuardCheck.FASTINVENTORY) || exempt(player)) {
            return;
        }
        int rate = Guard.state(player.getUniqueId()).inventory.add(System.currentTimeMillis());
        if (rate > Guard.config().value(GuardCheck.FASTINVENTORY, "maxClicks")
                && flag(player, GuardCheck.FASTINVENTORY, 1.0,
                rate + " inventory clicks in one second").block()) {
            event.setCancelled(true);
        }
    }

    // ---------------------------------------------------------------------
    // Joins, teleports and quits
    // ---------------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        joined(event.getPlayer());
    }

    private static void joined(Player player) {
        // Skip players who already left before this ran.
        if (!player.isOnline()) {
            return;
        }
        Guard.state(player.getUniqueId()).graceUntil
                = System.currentTimeMillis() + 5_000;
        updateLayer(player, player.getLocation());
        // The packet handler is only used by the full edition.
        if (Edition.on.full()) {
            GuardChannelHandler.inject(player);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        Player player = event.getPlayer();
        // Dropping the motion state makes the next sample build a fresh Motion with its own
        // 60-tick grace, so the teleport is not measured as movement.
        motion.remove(player.getUniqueId());
        Location from = event.getFrom();
        Location to = event.getTo();
        // A world change or a long teleport gets a short grace, so stale
        // client positions right after it are not judged.
        if (to != null && (!to.getWorld().equals(from.getWorld())
                || from.distanceSquared(to) > 256.0)) {
            Guard.PlayerState state = Guard.state(player.getUniqueId());
            // Math.max keeps a longer grace that is already running, such as the 5 second join
            // grace.
            state.graceUntil = Math.max(
                    state.graceUntil, System.currentTimeMillis() + 1_000);
        }
        if (to != null) {
            updateLayer(player, to);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent event) {
        updateLayer(event.getPlayer(), event.getPlayer().getLocation());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player quitter = event.getPlayer();
        UUID id = quitter.getUniqueId();
        // Restore other players' view of a quitter who was hidden from them.
        for (Pair pair : hiddenPlayers) {
            if (!pair.target.equals(id)) {
                continue;
            }
            Player viewer = Bukkit.getPlayer(pair.viewer);
            if (viewer != null) {
                viewer.showPlayer(SimpleEcoPlugin.get(), quitter);
            }
        }
        motion.remove(id);
        swingArrivals.remove(id);
        EconomyGuard.remove(id);
        visibility.keySet().removeIf(
                pair -> pair.viewer.equals(id) || pair.target.equals(id));
        hiddenPlayers.removeIf(pair -> pair.viewer.equals(id) || pair.target.equals(id));
        hiddenEntities.remove(id);
        Guard.quit(id);
        UndergroundTracker.remove(id);
        ChatPrompts.cancel(id);
    }

    /**
     * Runs every server tick: the underground hider, the health mask and the
     * visibility cleanup, and every 5 ticks the speed and fly checks plus
     * anti esp.
     */
    static void tick() {
        tick++;
        undergroundTick();
        healthTick();
        rays = (int) Guard.config().value(GuardCheck.ANTIESP, "rays");
        // 1200 ticks is one minute at 20 tps.
        if (tick % 1200 == 0) {
            // Cull states that haven't been looked at in a minute.
            visibility.values().removeIf(state -> tick - state.touched > 1200);
        }
        if (tick % 5 != 0) {
            return;
        }
        long now = System.nanoTime();
        // Seconds covered by this sample window, at least 0.25.
        double seconds = sampledAt == 0 ? 0.25 : Math.max(0.25, (now - sampledAt) / 1_000_000_000.0);
        sampledAt = now;
        EcoConfig.AntiCheat config = Guard.config();
        boolean speed = active(GuardCheck.SPEED);
        boolean fly = active(GuardCheck.FLY);
        for (Player player : Bukkit.getOnlinePlayers()) {
            Location position = player.getLocation();
            Motion state = motion.computeIfAbsent(player.getUniqueId(),
                    ignored -> new Motion(position));
            // Disabled checks, exempt or lagging players, a late sample, and
            // anything that moves the player without their own input void the
            // sample and start a grace period.
            if (!speed && !fly || exempt(player) || laggy(player) || seconds > 1.0
                    || player.getTicksLived() < 100
                    || player.isDead() || player.getAllowFlight()
                    || player.isGliding() || player.isRiptiding()
                    || player.isInsideVehicle() || player.isSleeping()
                    || position.getBlock().isLiquid() || player.isClimbing()
                    || player.getNoDamageTicks() > 0
                    || player.getVelocity().lengthSquared() > 0.4
                    || player.hasPotionEffect(PotionEffectType.LEVITATION)
                    || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)
                    || position.clone().subtract(0.0, 1.0, 0.0).getBlock()
                    .getType().name().contains("ICE")
                    || !position.getWorld().equals(state.previous.getWorld())) {
                // 40 ticks is 2 seconds at 20 tps.
                state.graceUntil = tick + 40;
            }
            // During grace, the position is taken as both the previous and the safe point, and the
            // check's history is reset.
            if (tick < state.graceUntil) {
                state.previous = position;
                state.safe = position;
                state.check.reset();
            } else {
                boolean supported = supported(player);
                // Speed is horizontal distance against the allowed rate; fly
                // looks at the vertical motion while unsupported.
                double dx = position.getX() - state.previous.getX();
                double dz = position.getZ() - state.previous.getZ();
                double horizontal = Math.sqrt(dx * dx + dz * dz);
                double allowed = config.value(GuardCheck.SPEED, "maxSpeed")
                        * seconds * Math.max(1, attribute(player, "MOVEMENT_SPEED", 0.1) / 0.1);
                String reason = state.check.sample(horizontal,
                        position.getY() - state.previous.getY(),
                        speed ? allowed : Double.MAX_VALUE, supported || !fly,
                        (int) config.value(GuardCheck.SPEED, "samples"),
                        (int) config.value(GuardCheck.FLY, "hoverSamples"));
                if (reason != null) {
                    GuardCheck check = reason.equals("speed") ? GuardCheck.SPEED : GuardCheck.FLY;
                    if (flag(player, check, 1.0,
                            reason.equals("speed") ? "moving too fast" : "hovering in the air").block()) {
                        // Set back to the last safe position.
                        player.teleport(state.safe);
                    }
                    state.graceUntil = tick + 20;
                } else {
                    // The set-back point only advances on samples that were supported and within
                    // the speed allowance.
                    if (supported && horizontal <= allowed) {
                        state.safe = position;
                    }
                }
                state.previous = position;
            }
            // Anti esp runs for each player every other sample, spread by
            // entity id.
            if (Math.floorMod(tick / 5 + player.getEntityId(), 2) == 0) {
                updateVisibility(player);
            }
        }
    }

    // ---------------------------------------------------------------------
    // Anti esp: raycast visibility for players and the underground hider
    // ---------------------------------------------------------------------

    /** Hides from one viewer the players and entities it should not see. */
    private static void updateVisibility(Player viewer) {
        EcoConfig.AntiCheat config = Guard.config();
        EcoConfig.UndergroundHider hider = EcoConfig.current().undergroundHider;
        EcoConfig.CheckSettings esp = config.check(GuardCheck.ANTIESP);
        double maxDistance = config.value(GuardCheck.ANTIESP, "maxDistance");
        UUID id = viewer.getUniqueId();
        for (Player target : Bukkit.getOnlinePlayers()) {
            if (viewer == target) {
                continue;
            }
            Pair pair = new Pair(id, target.getUniqueId());
            boolean visible;
            // Riders and their mounts always see each other.
            if (!target.getWorld().equals(viewer.getWorld())
                    || viewer.getPassengers().contains(target)
                    || target.getPassengers().contains(viewer)) {
                visible = true;
            } else if (Edition.on.full() && hider.enabled && hider.hideEntities
                    && UndergroundTracker.hiddenY(
                            id, target.getBoundingBox().getMaxY())) {
                // Underground hider: a player whose whole body is below the
                // shown floor is hidden with no raycast.
                visible = false;
            } else if (!config.enabled || !esp.enabled || seesEverything(viewer)
                    || target.getGameMode() == GameMode.SPECTATOR
                    || target.isGlowing() || target.isInsideVehicle()
                    || !target.getPassengers().isEmpty()) {
                visible = true;
            } else {
                double distanceSquared = viewer.getLocation().distanceSquared(target.getLocation());
                // The viewer and target pair keeps the timed sighting state.
                VisibilityCheck check = visibility.computeIfAbsent(pair,
                        ignored -> new VisibilityCheck(tick));
                final double close = config.value(GuardCheck.ANTIESP, "alwaysVisible");
                // Both sides of the comparison are squared, so no square root is needed.
                boolean sight = distanceSquared <= maxDistance * maxDistance && canSee(viewer, target);
                visible = check.show(sight, distanceSquared, tick, close,
                        (int) config.value(GuardCheck.ANTIESP, "hideDelay"));
            }
            // The return values of add and remove make showPlayer and hidePlayer fire only when
            // the state changes.
            if (visible && hiddenPlayers.remove(pair)) {
                viewer.showPlayer(SimpleEcoPlugin.get(), target);
            } else if (!visible && hiddenPlayers.add(pair)) {
                viewer.hidePlayer(SimpleEcoPlugin.get(), target);
                // Keep the hidden player listed for the viewer.
                if (Edition.on.full()) {
                    try {
                        // A failure is logged once, and the player stays hidden.
                        PaperPackets.listPlayer(viewer, target);
                    } catch (ReflectiveOperationException | RuntimeException failure) {
                        warnReflection(failure);
                    }
                }
            }
        }

        // Other entities: those under the floor, and unseen mobs, items and
        // vehicles when mob hiding is on.
        Set<UUID> previous = hiddenEntities.computeIfAbsent(id,
                ignored -> new HashSet<>());
        Set<UUID> now = new HashSet<>();
        boolean layers = Edition.on.full() && hider.enabled && hider.hideEntities;
        boolean mobs = config.enabled && esp.enabled
                && config.value(GuardCheck.ANTIESP, "mobs") >= 1.0
                && !seesEverything(viewer);
        if (layers || mobs) {
            // Cover at least the view distance.
            int range = Math.max(64, Bukkit.getViewDistance() * 16);
            for (Entity entity : viewer.getNearbyEntities(range, 400, range)) {
                if (entity instanceof Player || viewer.getPassengers().contains(entity)
                        || entity.getPassengers().contains(viewer)) {
                    continue;
                }
                boolean hide = layers
                        && UndergroundTracker.hiddenY(
                                id, entity.getBoundingBox().getMaxY());
                if (!hide && mobs && espTarget(entity)) {
                    hide = !seen(viewer, entity, config);
                }
                if (hide) {
                    now.add(entity.getUniqueId());
                    // hideEntity is only called for entities newly hidden on this pass.
                    if (!previous.contains(entity.getUniqueId())) {
                        viewer.hideEntity(SimpleEcoPlugin.get(), entity);
                    }
                }
            }
        }
        // Entities hidden last pass but not now are shown again. Ones that no longer exist are
        // skipped.
        for (UUID old : previous) {
            if (!now.contains(old)) {
                Entity entity = Bukkit.getEntity(old);
                if (entity != null) {
                    viewer.showEntity(SimpleEcoPlugin.get(), entity);
                }
            }
        }
        // The set is replaced, so the next pass compares against this pass.
        hiddenEntities.put(id, now);
    }

    /** Whether the entity may be hidden by anti esp: free, not glowing, not huge, and a mob, item or vehicle. */
    private static boolean espTarget(Entity entity) {
        if (entity.isInsideVehicle() || !entity.getPassengers().isEmpty() || entity.isGlowing()) {
            return false;
        }
        // Entities wider than 3.0 or taller than 4.0 are never hidden.
        if (entity.getWidth() > 3.0 || entity.getHeight() > 4.0) {
            return false;
        }
        return entity instanceof LivingEntity
                || entity instanceof Item
                || entity instanceof Vehicle;
    }

    /** True if the entity should stay shown to the viewer; casts at most one budgeted ray per 5 ticks. */
    static boolean seen(Player viewer, Entity entity, EcoConfig.AntiCheat config) {
        double distanceSquared = viewer.getLocation().distanceSquared(entity.getLocation());
        double max = config.value(GuardCheck.ANTIESP, "maxDistance");
        if (!viewer.getWorld().equals(entity.getWorld()) || distanceSquared > max * max) {
            return false;
        }
        double always = config.value(GuardCheck.ANTIESP, "alwaysVisible");
        VisibilityCheck state = visibility.computeIfAbsent(new Pair(viewer.getUniqueId(), entity.getUniqueId()),
                ignored -> new VisibilityCheck(tick));
        // A new ray is only cast beyond alwaysVisible, at most once per 5 ticks per pair, and
        // while the tick's budget lasts. Otherwise the last sighting stands.
        if (distanceSquared > always * always && state.due(tick, 5)
                && rays > 0) {
            rays--;
            state.saw(canSee(viewer, entity), tick);
        }
        return state.show(state.sight, distanceSquared,
                tick, always, (int) config.value(GuardCheck.ANTIESP, "hideDelay"));
    }

    // ---------------------------------------------------------------------
    // Health masking: the source side map the packet handler reads
    // ---------------------------------------------------------------------

    /** Refreshes the health read by the mask and rebuilds the id mappings. */
    static void healthTick() {
        EcoConfig.AntiCheat config = Guard.config();
        // The channel handler reads this flag, so it is set before the maps are refreshed.
        healthMasked = config.enabled && config.check(GuardCheck.ANTIESP).enabled
                && config.value(GuardCheck.ANTIESP, "health") >= 1.0;
        Set<Integer> online = new HashSet<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            online.add(p.getEntityId());
            entityIds.put(p.getUniqueId(), p.getEntityId());
            playerHealth.put(p.getEntityId(), (float) attribute(p, "MAX_HEALTH", 20.0));
        }
        // Entries for entity ids no longer online are dropped.
        playerHealth.keySet().retainAll(online);
        // Removing through values() deletes the whole mapping for a player whose id left.
        entityIds.values().retainAll(online);
    }

    // ---------------------------------------------------------------------
    // Chunk hider and its helpers
    // ---------------------------------------------------------------------

    /** Updates each player's floor and resends the chunks that are due. */
    private static void undergroundTick() {
        int perTick = EcoConfig.current().undergroundHider.resendPerTick;
        for (Player player : Bukkit.getOnlinePlayers()) {
            updateLayer(player, player.getLocation());
            // Resend chunks whose sent state no longer matches the floor; a
            // chunk that cannot be resent is forgotten.
            Location location = player.getLocation();
            for (long[] chunk : UndergroundTracker.stale(player.getUniqueId(),
                    location.getBlockX() >> 4, location.getBlockZ() >> 4, perTick)) {
                try {
                    // A chunk that cannot be resent is forgotten, so it is not retried every tick.
                    if (!PaperPackets.resend(player, (int) chunk[0], (int) chunk[1])) {
                        UndergroundTracker.forgot(player.getUniqueId(), (int) chunk[0], (int) chunk[1]);
                    }
                } catch (ReflectiveOperationException | RuntimeException failure) {
                    UndergroundTracker.forgot(player.getUniqueId(), (int) chunk[0], (int) chunk[1]);
                    warnReflection(failure);
                }
            }
        }
    }

    private static void updateLayer(Player player, Location location) {
        World world = location.getWorld();
        if (world == null) {
            return;
        }
        boolean exempt = player.getGameMode() == GameMode.CREATIVE
                || player.getGameMode() == GameMode.SPECTATOR
                || Guard.exemptListed(player.getUniqueId())
                || player.hasPermission("simpleeco.anticheat.bypass");
        // NORMAL and NETHER do not match their enum names, so they are mapped by hand. For
        // example, THE_END becomes "minecraft:the_end".
        String dimension = switch (world.getEnvironment()) {
            case NORMAL -> "minecraft:overworld";
            case NETHER -> "minecraft:the_nether";
            default -> "minecraft:" + world.getEnvironment().name().toLowerCase(Locale.ROOT);
        };
        UndergroundTracker.update(player.getUniqueId(), dimension,
                world.getMinHeight() >> 4,
                (world.getMaxHeight() - world.getMinHeight()) >> 4,
                location.getY(), exempt, EcoConfig.current().undergroundHider);
    }

    /** Rewrites one outgoing packet; returns null to drop, the packet otherwise. */
    static Object outgoing(UUID player, Object packet) {
        // Mask other players' health; only the viewer's own entity keeps its real value.
        if (healthMasked) {
            try {
                Integer me = entityIds.get(player);
                // -1 is passed while the viewer's entity id is not yet mapped.
                packet = PaperPackets.maskHealth(packet, me == null ? -1 : me, playerHealth);
            } catch (ReflectiveOperationException | RuntimeException failure) {
                warnReflection(failure);
            }
        }
        UndergroundTracker.Viewer viewer = UndergroundTracker.peek(player);
        if (viewer == null) {
            return packet;
        }
        PaperPackets.Kind kind = PaperPackets.kind(packet);
        if (kind == PaperPackets.Kind.OTHER) {
            return packet;
        }
        int hideBelow = viewer.hideBelow();
        EcoConfig.UndergroundHider settings = EcoConfig.current().undergroundHider;
        try {
            switch (kind) {
                case CHUNK -> {
                    Object data = PaperPackets.chunkData(packet);
                    int x = PaperPackets.chunkX(packet);
                    int z = PaperPackets.chunkZ(packet);
                    // Chunk data may be shared between players: rewrite it only once.
                    synchronized (data) {
                        Integer shared;
                        synchronized (REWRITTEN) {
                            shared = REWRITTEN.putIfAbsent(data, hideBelow);
                        }
                        // Unboxing compares the floor values, not the Integer objects.
                        if (shared != null && shared != hideBelow) {
                            // Another player's floor differs: resend instead
                            // of handing this client the other one's rewrite.
                            UndergroundTracker.sent(player, x, z, RESEND);
                            // Returning null drops this packet. The chunk is then marked so
                            // undergroundTick resends it.
                            return null;
                        }
                        // Only the first viewer's pass rewrites the data. Integer.MIN_VALUE means
                        // nothing is hidden, and it is still recorded as the data's floor.
                        if (shared == null && hideBelow != Integer.MIN_VALUE) {
                            hideChunk(player, viewer, packet, hideBelow, settings);
                        }
                    }
                    UndergroundTracker.sent(player, x, z, hideBelow);
                }
                case FORGET -> {
                    int[] pos = PaperPackets.forgotten(packet);
                    UndergroundTracker.forgot(player, pos[0], pos[1]);
                }
                default -> {
                    // Nothing is hidden for this viewer.
                    if (hideBelow == Integer.MIN_VALUE) {
                        // This leaves the switch, and the packet is returned unchanged.
                        break;
                    }
                    if (kind == PaperPackets.Kind.LIGHT) {
                        // Copy and rewrite only when the packet touches a hidden section.
                        if (!lightInHidden(PaperPackets.light(packet), viewer, hideBelow)) {
                            break;
                        }
                        // The rewrite goes to a copy, so the packet object passed in keeps its
                        // light data.
                        Object copy = PaperPackets.copy(packet);
                        hideLight(PaperPackets.light(copy), viewer, hideBelow);
                        return copy;
                    }
                    if (kind == PaperPackets.Kind.BLOCK_ENTITY) {
                        // Returning null drops the packet.
                        return settings.hideBlockEntities
                                && hiddenBlock(PaperPackets.blockY(packet), hideBelow)
                                ? null : packet;
                    } else if (settings.hideEvents) {
                        // Events below the floor are dropped.
                        boolean hidden = switch (kind) {
                            case BLOCK_UPDATE, BLOCK_EVENT, DESTRUCTION, LEVEL_EVENT,
                                    TRANSIENT_BLOCK ->
                                    hiddenBlock(PaperPackets.blockY(packet), hideBelow);
                            case SECTION_UPDATE ->
                                    LayerHider.hidden(PaperPackets.sectionY(packet), hideBelow);
                            case SOUND, PARTICLES ->
                                    hiddenBlock((int) Math.floor(PaperPackets.y(packet)), hideBelow);
                            case EXPLODE ->
                                    hiddenBlock((int) Math.floor(PaperPackets.explosionY(packet)), hideBelow);
                            default -> false;
                        };
                        return hidden ? null : packet;
                    }
                }
            }
        } catch (ReflectiveOperationException | RuntimeException failure) {
            warnReflection(failure);
        }
        return packet;
    }

    /// Whether the sky or block light masks of the packet touch any hidden
    /// section.
    private static boolean lightInHidden(
            Object light, UndergroundTracker.Viewer viewer, int hideBelow)
            throws ReflectiveOperationException {
        int minSection = viewer.minSectionY;
        IntPredicate hidden = bit ->
                LayerHider.hidden(minSection + bit - 1, hideBelow);
        return LayerHider.touches(PaperPackets.bits(light, "skyYMask"), hidden)
                || LayerHider.touches(PaperPackets.bits(light, "blockYMask"), hidden);
    }

    /** Rewrites a chunk packet's sections and drops the underground block entities. */
    private static void hideChunk(UUID player, UndergroundTracker.Viewer viewer, Object packet,
                                  int hideBelow, EcoConfig.UndergroundHider settings)
            throws ReflectiveOperationException {
        int changed = LayerHider.rewrite(PaperPackets.buffer(packet), viewer.sections,
                viewer.minSectionY,
                sectionFluidCount(), hideBelow, solidIds(viewer.dimension));
        // A negative result means the buffer could not be read. Only the first such case is
        // logged.
        if (changed < 0) {
            if (!warnedFormat) {
                warnedFormat = true;
                SimpleEco.LOGGER.warn("Underground Hider could not read a chunk packet for {}; it was sent unchanged.", player);
            }
            return;
        }
        if (settings.hideBlockEntities) {
            List<Object> entities = PaperPackets.blockEntities(packet);
            entities.removeIf(info -> {
                try {
                    // floorDiv keeps negative Y in the right section. For example, y = -1 is
                    // section -1, not 0.
                    return LayerHider.hidden(Math.floorDiv(PaperPackets.blockEntityY(info), 16), hideBelow);
                } catch (ReflectiveOperationException failure) {
                    // An entry whose Y cannot be read is kept.
                    return false;
                }
            });
        }
        // Clear the light data of the hidden sections too.
        hideLight(PaperPackets.light(packet), viewer, hideBelow);
    }

    private static void hideLight(
            Object light, UndergroundTracker.Viewer viewer, int hideBelow)
            throws ReflectiveOperationException {
        int minSection = viewer.minSectionY;
        IntPredicate hidden = index -> LayerHider.hidden(
                minSection + index, hideBelow);
        LayerHider.hideLight(PaperPackets.bits(light, "skyYMask"),
                PaperPackets.bits(light, "emptySkyYMask"),
                PaperPackets.updates(light, "skyUpdates"), viewer.sections + 2,
                hidden);
        LayerHider.hideLight(PaperPackets.bits(light, "blockYMask"),
                PaperPackets.bits(light, "emptyBlockYMask"),
                PaperPackets.updates(light, "blockUpdates"), viewer.sections + 2,
                hidden);
    }

    /** True when a Y coordinate is below the floor. */
    private static boolean hiddenBlock(int y, int hideBelow) {
        // For example, y = -17 is section -2.
        return LayerHider.hidden(Math.floorDiv(y, 16), hideBelow);
    }

    /** True when the server version is not a 1.x one; those chunk sections carry the fluid count field. */
    private static boolean sectionFluidCount() {
        if (fluidCount == null) {
            // A version string starting with "1." gives false. The result is cached for later
            // calls.
            fluidCount = !Edition.on.mc().startsWith("1.");
        }
        return fluidCount;
    }

    /** Builds the fake rock ids once from the registered block state ids. */
    private static LayerHider.SolidIds solidIds(String dimension) {
        // The volatile field is read once. Callers that race may each build the ids, and the last
        // write wins.
        LayerHider.SolidIds ids = fakeRock;
        if (ids == null) {
            int[] candidates = {PaperPackets.stateId(Material.STONE), PaperPackets.stateId(Material.DEEPSLATE),
                    PaperPackets.stateId(Material.TUFF), PaperPackets.stateId(Material.NETHERRACK),
                    PaperPackets.stateId(Material.GRANITE), PaperPackets.stateId(Material.ANDESITE)};
            ids = LayerHider.solidIds(candidates, PaperPackets.stateId(Material.STONE),
                    PaperPackets.stateId(Material.STONE)
            );
            fakeRock = ids;
        }
        return ids;
    }

    private static void warnReflection(Exception failure) {
        // Only the first failure is logged. Nothing in this class resets the flag.
        if (warnedReflection) {
            return;
        }
        warnedReflection = true;
        SimpleEco.LOGGER.warn("Underground Hider could not read a packet on this server version: {}",
                failure.toString());
    }

    /** Reads an attribute value by name so this still compiles across versions. */
    private static double attribute(Player player, String name, double fallback) {
        try {
            // A field name that does not exist on this server falls through to the fallback value.
            Attribute attribute = (Attribute) Attribute.class.getField(name).get(null);
            AttributeInstance instance = player.getAttribute(attribute);
            return instance == null ? fallback : instance.getValue();
        } catch (ReflectiveOperationException | RuntimeException missing) {
            return fallback;
        }
    }

    /** Whether any non-air block is just below or beside the player's feet. */
    private static boolean supported(Player player) {
        BoundingBox box = player.getBoundingBox();
        World world = player.getWorld();
        // 0.0625 is 1/16 block of margin on each side.
        int minX = (int) Math.floor(box.getMinX() - 0.0625);
        int maxX = (int) Math.floor(box.getMaxX() + 0.0625);
        int minZ = (int) Math.floor(box.getMinZ() - 0.0625);
        int maxZ = (int) Math.floor(box.getMaxZ() + 0.0625);
        // The scan covers from 0.55 below the feet to 1/16 above. Feet at y 64.0 scan block layers
        // 63 and 64.
        int minY = (int) Math.floor(box.getMinY() - 0.55);
        int maxY = (int) Math.floor(box.getMinY() + 0.0625);
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    if (!world.getBlockAt(x, y, z).getType().isAir()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /** Restore visibility and forget everything (plugin disable). */
    static void clear() {
        for (Pair pair : hiddenPlayers) {
            Player viewer = Bukkit.getPlayer(pair.viewer);
            Player target = Bukkit.getPlayer(pair.target);
            // A pair is only shown again when both players are online.
            if (viewer != null && target != null) {
                viewer.showPlayer(SimpleEcoPlugin.get(), target);
            }
        }
        for (Map.Entry<UUID, Set<UUID>> entry : hiddenEntities.entrySet()) {
            Player viewer = Bukkit.getPlayer(entry.getKey());
            if (viewer == null) {
                continue;
            }
            for (UUID hidden : entry.getValue()) {
                Entity entity = Bukkit.getEntity(hidden);
                if (entity != null) {
                    viewer.showEntity(SimpleEcoPlugin.get(), entity);
                }
            }
        }
        // Remove the packet handlers so a long running server does not keep
        // stacking identical ones across enable disable cycles.
        for (Player player : Bukkit.getOnlinePlayers()) {
            GuardChannelHandler.remove(player);
        }
        motion.clear();
        visibility.clear();
        hiddenPlayers.clear();
        hiddenEntities.clear();
        swingArrivals.clear();
        Guard.clear();
        UndergroundTracker.clear();
        // The tick count restarts, so grace deadlines stored against the old count cannot carry
        // over.
        tick = 0;
        sampledAt = 0;
    }

    /** How the engine reaches Bukkit on the Paper side. */
    private static final class PaperHooks implements GuardEngine.Hooks {
        @Override
        public void alert(GuardEngine.Flag flag) {
            EcoConfig.AntiCheat config = Guard.config();
            String vl = String.format(Locale.ROOT, "%.1f", flag.vl());
            // The detail gets a leading space only when it has text.
            String detail = flag.detail() == null || flag.detail().isBlank() ? "" : " " + flag.detail();
            if (config.staffAlerts) {
                String message = ChatColor.RED + "[Guard] " + ChatColor.WHITE + flag.name()
                        + ChatColor.GRAY + " failed " + ChatColor.GOLD + flag.check().displayName + ChatColor.RED
                        + " (VL " + vl + ")" + ChatColor.GRAY + detail;
                for (Player staff : Bukkit.getOnlinePlayers()) {
                    // Mutes are stored as uuid strings.
                    if (!config.alertsMuted.contains(staff.getUniqueId().toString())
                            && staff.hasPermission("simpleeco.anticheat.alerts")) {
                        staff.sendMessage(message);
                    }
                }
            }
            if (config.consoleAlerts) {
                SimpleEco.LOGGER.warn("[Guard] {} failed {} (VL {}){}", flag.name(),
                        flag.check().displayName, vl, detail);
            }
        }

        @Override
        public void punish(UUID player, String name, String kind, String command, String kickMessage) {
            // Kicks and console commands go through the scheduler, so they run on the main server
            // thread.
            Bukkit.getScheduler().runTask(SimpleEcoPlugin.get(), () -> {
                SimpleEco.LOGGER.warn("[Guard] Punishing {}: {}", name,
                        kind.equals("kick") ? "kick" : command);
                if (kind.equals("kick")) {
                    Player target = Bukkit.getPlayer(player);
                    if (target != null) {
                        target.kickPlayer(kickMessage);
                    }
                } else if (!command.isBlank()) {
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
                }
            });
        }

        @Override
        public void log(String line) {
            Path dir = SimpleEcoPlugin.get() == null
                    ? null : SimpleEcoPlugin.get().getDataFolder().toPath();
            if (dir == null) {
                return;
            }
            Path file = dir.resolve("anticheat.log");
            try {
                Files.createDirectories(dir);
                // Rotate once past LOG_LIMIT, keeping a single older file.
                if (Files.exists(file)
                        && Files.size(file) > LOG_LIMIT) {
                    // REPLACE_EXISTING overwrites the previous .1 file.
                    Files.move(file, dir.resolve("anticheat.log.1"),
                            StandardCopyOption.REPLACE_EXISTING);
                }
                Files.writeString(file, line + System.lineSeparator(),
                        StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE,
                        StandardOpenOption.APPEND);
            } catch (IOException failure) {
                SimpleEco.LOGGER.warn("Could not write the anticheat log: {}", failure.getMessage());
            }
        }
    }

    // Equality uses both ids in order, so (a, b) and (b, a) are different pairs.
    private record Pair(UUID viewer, UUID target) {
    }

    private static final class Motion {
        Location safe;

        /**
         * A deadline in ticks, compared against tick.
         */
        long graceUntil;
        final MovementCheck check = new MovementCheck();
        Location previous;

        Motion(Location position) {
            previous = position;
            safe = position;
            // 60 ticks is 3 seconds at 20 tps.
            graceUntil = tick + 60;
        }
    }

}
