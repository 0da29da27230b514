/*
 * Keeps teleport requests, warmup teleports and request cooldowns in static maps keyed by player
 * UUID, timed by a counter that each tick() call raises by one. A request is stored under its
 * target, so a target holds at most one request and a newer one replaces it. Accepting a request
 * starts a warmup teleport of the requester to the target, as startHome and startSpawn do for
 * fixed places. tick() expires requests, cancels warmups on world change, movement or lost health,
 * and carries out those whose tick has come. Seconds convert at 20 ticks each, so times match real
 * seconds only at 20 tick() calls per second.
 */
package tamir.simpleeco;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;

public class TeleportManager {
    /**
     * One warmup per player, keyed by the player being moved; starting another replaces the
     * earlier one without a message.
     */
    private static final Map<UUID, PendingTeleport> pendingTeleports = new HashMap<>();
    /**
     * Keyed by the target, not the requester, so one requester may hold entries under several
     * targets.
     */
    private static final Map<UUID, TpRequest> requestsByTarget = new HashMap<>();
    /**
     * Absolute tick at which a requester may send again; entries are only overwritten or cleared,
     * and past values read as zero seconds left.
     */
    private static final Map<UUID, Long> cooldownUntil = new HashMap<>();

    /**
     * Every stored expiry and execute tick is an absolute value of this counter.
     */
    private static long ticks = 0;

    /**
     * The counter is reset together with the maps, so no stored tick is left measured against a
     * different counter.
     */
    public static void clearServerState(){pendingTeleports.clear();requestsByTarget.clear();cooldownUntil.clear();ticks=0;}

    public static void requestToPlayer(Player requester, Player target) {
        SimpleEco.DATA.fixNulls();
        TeleportConfig cfg = SimpleEco.DATA.teleport;

        if (!cfg.teleportRequestsEnabled) {
            error(requester, "Teleport requests are disabled.");
            return;
        }

        if (requester.getUniqueId().equals(target.getUniqueId())) {
            error(requester, "You cannot teleport to yourself.");
            return;
        }

        if (!cfg.allowCrossWorldTeleport && !requester.getWorld().equals(target.getWorld())) {
            error(requester, "Cross-world teleport requests are disabled.");
            return;
        }

        // Only the requester's cooldown is checked; the target may receive requests from any
        // number of players.
        long left = cooldownRemainingSeconds(requester);
        if (left > 0) {
            error(requester, "Wait " + left + "s before sending another teleport request.");
            return;
        }

        // Replaces any earlier request to this target, from any requester, and that earlier
        // requester is not told.
        requestsByTarget.put(
                target.getUniqueId(),
                new TpRequest(
                        requester.getUniqueId(),
                        target.getUniqueId(),
                        ticks + secondsToTicks(cfg.requestExpireSeconds)
                )
        );

        // The cooldown starts when the request is sent, not when it is answered: with
        // cooldownSeconds 5 at tick 100, the next request is allowed from tick 200.
        cooldownUntil.put(
                requester.getUniqueId(),
                ticks + secondsToTicks(cfg.cooldownSeconds)
        );

        success(requester, "Teleport request sent to " + target.getName() + ".");
        sendRequestMessage(requester, target);
    }

    public static void accept(Player target) {
        // The request is removed before it is checked, so an expired request, or one whose
        // requester is offline, is used up as well. It is still valid on its expiresAt tick
        // itself, because the test is a strict less-than.
        TpRequest request = requestsByTarget.remove(target.getUniqueId());

        if (request == null || request.expiresAt < ticks) {
            error(target, "You do not have a teleport request.");
            return;
        }

        Player requester = Bukkit.getPlayer(request.requester);

        if (requester == null) {
            error(target, "That player is no longer online.");
            return;
        }

        success(target, "Teleport request accepted.");
        success(requester, target.getName() + " accepted your teleport request.");

        // The requester is the one moved, with the normal warmup; the target's location is only
        // read when the warmup ends.
        startToPlayer(requester, target);
    }

    public static void deny(Player target) {
        TpRequest request = requestsByTarget.remove(target.getUniqueId());

        if (request == null || request.expiresAt < ticks) {
            error(target, "You do not have a teleport request.");
            return;
        }

        Player requester = Bukkit.getPlayer(request.requester);

        if (requester != null) {
            error(requester, target.getName() + " denied your teleport request.");
        }

        success(target, "Teleport request denied.");
    }

    public static void cancelRequest(Player requester) {
        // Drops every request this player sent, to any target, and the player's own warmup; one
        // message covers both.
        boolean removed = requestsByTarget.entrySet()
                .removeIf(e -> e.getValue().requester.equals(requester.getUniqueId()));

        if (pendingTeleports.remove(requester.getUniqueId()) != null) {
            removed = true;
        }

        if (removed) {
            success(requester, "Teleport cancelled.");
        } else {
            error(requester, "You do not have a pending teleport.");
        }
    }

    /**
     * At most one entry can come back, because only one request is stored per target; expired
     * requests and offline requesters are left out.
     */
    public static List<TpRequestView> incomingRequests(Player target) {
        List<TpRequestView> list = new ArrayList<>();

        TpRequest req = requestsByTarget.get(target.getUniqueId());

        if (req != null && req.expiresAt >= ticks) {
            Player requester = Bukkit.getPlayer(req.requester);

            if (requester != null) {
                list.add(new TpRequestView(requester, target, secondsRemaining(req.expiresAt)));
            }
        }

        return list;
    }

    /**
     * Scans every stored request, since requests are indexed by target only.
     */
    public static List<TpRequestView> sentRequests(Player requester) {
        List<TpRequestView> list = new ArrayList<>();

        for (TpRequest req : requestsByTarget.values()) {
            if (!req.requester.equals(requester.getUniqueId())) continue;
            if (req.expiresAt < ticks) continue;

            Player target = Bukkit.getPlayer(req.target);

            if (target != null) {
                list.add(new TpRequestView(requester, target, secondsRemaining(req.expiresAt)));
            }
        }

        return list;
    }

    public static long cooldownRemainingSeconds(Player player) {
        // A player with no entry defaults to tick 0; secondsRemaining of a past tick is clamped to
        // zero.
        long until = cooldownUntil.getOrDefault(player.getUniqueId(), 0L);
        return Math.max(0, secondsRemaining(until));
    }

    public static void startHome(Player player, HomePosition home) {
        // A home without a world name, or whose world Bukkit cannot find, stops here before
        // anything is queued.
        World world = home.world == null ? null : Bukkit.getWorld(home.world);

        if (world == null) {
            error(player, "Your home world no longer exists.");
            return;
        }

        Location loc = new Location(
                world,
                home.x,
                home.y,
                home.z,
                home.yaw,
                home.pitch
        );

        startFixed(player, loc, "Teleported home.");
    }

    public static void startSpawn(Player player) {
        World world = player.getWorld();

        // Uses the spawn of the world the player is in now, not of a fixed world.
        startFixed(player, world.getSpawnLocation(), "Teleported to spawn.");
    }

    public static void startToPlayer(Player player, Player target) {
        if (player.getUniqueId().equals(target.getUniqueId())) {
            error(player, "You cannot teleport to yourself.");
            return;
        }

        startTarget(player, target.getUniqueId(), "Teleported to " + target.getName() + ".");
    }

    /**
     * The player is taken off any vehicle first; the result of Player.teleport is returned, and
     * the calls in tick() ignore it.
     */
    public static boolean teleportInstant(Player player, Location destination) {
        player.leaveVehicle();
        return player.teleport(destination);
    }

    /**
     * The destination is cloned so later changes to the caller's Location cannot move the stored
     * target. Position, world name and health are saved here as the start values that tick()
     * compares against. With warmup 0, executeAt equals the current tick, and since tick()
     * increments before checking, the teleport runs on the next call.
     */
    private static void startFixed(Player player, Location destination, String successMessage) {
        SimpleEco.DATA.fixNulls();

        TeleportConfig cfg = SimpleEco.DATA.teleport;
        int warmup = cfg.teleportWarmupSeconds;

        pendingTeleports.put(
                player.getUniqueId(),
                new PendingTeleport(
                        player.getUniqueId(),
                        null,
                        destination.clone(),
                        player.getWorld().getName(),
                        player.getLocation(),
                        player.getHealth(),
                        ticks + secondsToTicks(warmup),
                        successMessage
                )
        );

        announceWarmup(player, warmup);
    }

    /**
     * Stores only the target's UUID and a null destination; tick() looks the player up at the end,
     * so the teleport follows wherever the target has moved.
     */
    private static void startTarget(Player player, UUID targetUuid, String successMessage) {
        SimpleEco.DATA.fixNulls();

        TeleportConfig cfg = SimpleEco.DATA.teleport;
        int warmup = cfg.teleportWarmupSeconds;

        pendingTeleports.put(
                player.getUniqueId(),
                new PendingTeleport(
                        player.getUniqueId(),
                        targetUuid,
                        null,
                        player.getWorld().getName(),
                        player.getLocation(),
                        player.getHealth(),
                        ticks + secondsToTicks(warmup),
                        successMessage
                )
        );

        announceWarmup(player, warmup);
    }

    private static void announceWarmup(Player player, int warmup) {
        if (warmup <= 0) {
            msg(player, "Teleporting...");
        } else {
            msg(player, "⏳ Teleporting in " + warmup + " seconds. Do not move.");
        }
    }

    /**
     * The counter advances even when DATA is null, so the clock keeps running while data is
     * absent.
     */
    public static void tick() {
        ticks++;

        if (SimpleEco.DATA == null) return;

        SimpleEco.DATA.fixNulls();

        // Each expired request is removed and both players, where online, are told.
        requestsByTarget.entrySet().removeIf(e -> {
            boolean expired = e.getValue().expiresAt < ticks;

            if (expired) {
                Player requester = Bukkit.getPlayer(e.getValue().requester);
                Player target = Bukkit.getPlayer(e.getValue().target);

                if (requester != null) error(requester, "Teleport request expired.");
                if (target != null) error(target, "Teleport request expired.");
            }

            return expired;
        });

        // Iterates over a copy of the keys because cancel() and the removals below change the map
        // during the loop.
        for (UUID playerUuid : new ArrayList<>(pendingTeleports.keySet())) {
            PendingTeleport pending = pendingTeleports.get(playerUuid);

            if (pending == null) continue;

            Player player = Bukkit.getPlayer(playerUuid);

            if (player == null) {
                pendingTeleports.remove(playerUuid);
                continue;
            }

            // The world check comes before the distance check, since coordinates from different
            // worlds cannot be compared.
            if (!player.getWorld().getName().equals(pending.startWorldName)) {
                cancel(player, "Teleport cancelled because you changed worlds.");
                continue;
            }

            if (SimpleEco.DATA.teleport.cancelOnMove) {
                Location start = pending.startLocation;

                double dx = player.getLocation().getX() - start.getX();
                double dy = player.getLocation().getY() - start.getY();
                double dz = player.getLocation().getZ() - start.getZ();

                // Example: moving 0.02 on both x and z gives 0.0008 and the warmup goes on, while
                // 0.04 on x alone gives 0.0016 and cancels it.
                double movedSquared = dx * dx + dy * dy + dz * dz;

                // squared distance, roughly 0.03 blocks
                if (movedSquared > 0.0009) {
                    cancel(player, "Teleport cancelled because you moved.");
                    continue;
                }
            }

            // Any health below the value saved at start cancels, whatever the cause; health that
            // rose since start never cancels.
            if (player.getHealth() < pending.startHealth) {
                cancel(player, "Teleport cancelled because you got hit.");
                continue;
            }

            if (ticks < pending.executeAt) continue;

            // Removed before the teleport is tried, so a failed attempt below is not retried on
            // the next tick.
            pendingTeleports.remove(playerUuid);

            if (pending.targetUuid != null) {
                Player target = Bukkit.getPlayer(pending.targetUuid);

                if (target == null) {
                    error(player, "Teleport failed because the target went offline.");
                    continue;
                }

                // Checked again at the end because either player may have changed worlds since the
                // request was accepted.
                if (!SimpleEco.DATA.teleport.allowCrossWorldTeleport
                        && !player.getWorld().equals(target.getWorld())) {
                    error(player, "Teleport failed because cross-world teleport is disabled.");
                    continue;
                }

                teleportInstant(player, target.getLocation());
                success(player, pending.successMessage);
            } else if (pending.destination != null && pending.destination.getWorld() != null) {
                teleportInstant(player, pending.destination);
                success(player, pending.successMessage);
            } else {
                error(player, "Teleport failed because the world is missing.");
            }
        }
    }

    private static void sendRequestMessage(Player requester, Player target) {
        Edition.on.ask(target, "§b" + requester.getName() + " §7wants to teleport to you. ", "/tpaccept", "/tpdeny");

        sound(target, true);
    }

    private static void cancel(Player player, String message) {
        pendingTeleports.remove(player.getUniqueId());

        error(player, message);
    }

    private static void success(Player player, String message) {
        msg(player, "§a✅ " + message);
        sound(player, true);
    }

    private static void error(Player player, String message) {
        msg(player, "§c❌ " + message);
        sound(player, false);
    }

    /**
     * Every message gets this prefix; success and error also add colour, a symbol and a sound.
     */
    private static void msg(Player player, String message) {
        player.sendMessage("§6[Eco] §f" + message);
    }

    private static void sound(Player player, boolean success) {
        player.playSound(
                player.getLocation(),
                success ? Sound.ENTITY_EXPERIENCE_ORB_PICKUP : Sound.UI_BUTTON_CLICK,
                0.45f,
                success ? 1.2f : 0.65f
        );
    }

    /**
     * Negative seconds count as zero; 3 seconds give 60 ticks.
     */
    private static long secondsToTicks(int seconds) {
        return Math.max(0, seconds) * 20L;
    }

    // rounds up to whole seconds
    private static long secondsRemaining(long tick) {
        // Adding 19 before the integer division makes any partial second count: 21 ticks left give
        // 2, 20 give 1, and past ticks give 0.
        return Math.max(0, (tick - ticks + 19) / 20);
    }

    private record TpRequest(UUID requester, UUID target, long expiresAt) {
    }

    /**
     * startFixed fills destination and leaves targetUuid null; startTarget does the opposite, and
     * tick() picks its branch by which one is set.
     */
    private record PendingTeleport(
            UUID playerUuid,
            UUID targetUuid,
            Location destination,
            String startWorldName,
            Location startLocation,
            double startHealth,
            long executeAt,
            String successMessage
    ) {
    }

    /**
     * Holds live Player objects and the rounded seconds left when the view was built; it does not
     * update afterwards.
     */
    public record TpRequestView(Player requester, Player target, long secondsRemaining) {
    }
}
