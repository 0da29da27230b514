// Stand-in for the Paper server internals (see README): the Paper hooks of the stand-in server and its packet console lines.
package standin.paper;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.IntSummaryStatistics;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import io.netty.channel.embedded.EmbeddedChannel;
import io.papermc.paper.event.player.PrePlayerAttackEntityEvent;
import io.papermc.paper.event.server.ServerResourcesReloadedEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.*;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData.DataValue;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import standin.Console;
import standin.StandIn;
import standin.StandInPlayer;
import standin.StandInWorld;

public final class PaperSide {
    private static final Map<StandInPlayer, ServerPlayer> PLAYERS = new ConcurrentHashMap<>();
    private static final Map<StandInWorld, ServerLevel> LEVELS = new ConcurrentHashMap<>();

    private PaperSide() {
    }

    /** Block data that knows its block state. */
    public record PaperBlockData(Material getMaterial) implements BlockData {
        public BlockState getState() {
            return Block.stateOf(getMaterial);
        }
    }

    public static void install() {
        PLAYERS.clear();
        LEVELS.clear();
        StandIn.playerHandle = p -> PLAYERS.computeIfAbsent(p, q -> new ServerPlayer(q, packet -> received(q, packet)));
        StandIn.worldHandle = w -> LEVELS.computeIfAbsent(w, ServerLevel::new);
        StandIn.blockData = PaperBlockData::new;
        StandIn.preAttack = (player, attacked) -> {
            var event = new PrePlayerAttackEntityEvent(player, attacked);
            Bukkit.getPluginManager().callEvent(event);
            return event.isCancelled();
        };
        Console.LINES.put("packet", PaperSide::packetLine);
        Console.LINES.put("packets", args -> print(StandIn.player(args[0]), arrived(StandIn.player(args[0])), "nothing"));
        Console.LINES.put("resources-reloaded", args -> Bukkit.getPluginManager().callEvent(new ServerResourcesReloadedEvent()));
    }

    /** What the server does with a packet from the client once the channel handed it on: on the main thread, next tick. */
    private static void received(Player player, Object packet) {
        // Only swing packets get a response; every other inbound packet is ignored here, unlike
        // Paper, which handles each kind.
        if (packet instanceof ServerboundSwingPacket) StandIn.server.packets.add(() -> StandIn.swing(player));
    }

    /**
     * packet chunk|light PLAYER CX CZ [SECTION_Y=BLOCK[,BLOCK...]]... (chunk sets those sections first) |
     * block PLAYER X Y Z BLOCK | sound|particles|explode PLAYER X Y Z | health|bundle PLAYER OTHER HEALTH | swing PLAYER [COUNT]
     */
    private static void packetLine(String[] args) {
        StandInPlayer player = StandIn.player(args[1]);
        World world = player.getWorld();
        Packet packet = switch (args[0]) {
            case "chunk", "light" -> {
                int x = Integer.parseInt(args[2]), z = Integer.parseInt(args[3]);
                for (int i = 4; i < args.length; i++) {
                    int sectionY = Integer.parseInt(args[i].substring(0, args[i].indexOf('=')));
                    String[] blocks = args[i].substring(args[i].indexOf('=') + 1).split(",");
                    for (int b = 0; b < 4096; b++)
                        world.getBlockAt(x * 16 + (b & 15), sectionY * 16 + (b >> 8), z * 16 + (b >> 4 & 15))
                                .setType(Material.valueOf(blocks[b % blocks.length].toUpperCase()));
                }
                LevelChunk chunk = new LevelChunk((ServerLevel) ((StandInWorld) world).getHandle(), x, z);
                yield args[0].equals("chunk") ? ClientboundLevelChunkWithLightPacket.of(chunk)
                        : new ClientboundLightUpdatePacket(x, z, ClientboundLightUpdatePacketData.of(chunk.sections()));
            }
            case "block" -> {
                int x = Integer.parseInt(args[2]), y = Integer.parseInt(args[3]), z = Integer.parseInt(args[4]);
                Material type = Material.valueOf(args[5].toUpperCase());
                world.getBlockAt(x, y, z).setType(type);
                yield new ClientboundBlockUpdatePacket(new BlockPos(x, y, z), Block.stateOf(type));
            }
            case "sound" -> new ClientboundSoundPacket("block.stone.break", Double.parseDouble(args[2]),
                    Double.parseDouble(args[3]), Double.parseDouble(args[4]));
            case "particles" -> new ClientboundLevelParticlesPacket("flame", Double.parseDouble(args[2]),
                    Double.parseDouble(args[3]), Double.parseDouble(args[4]));
            case "explode" -> new ClientboundExplodePacket(new Vec3(Double.parseDouble(args[2]),
                    Double.parseDouble(args[3]), Double.parseDouble(args[4])));
            case "health" -> health(StandIn.player(args[2]), Float.parseFloat(args[3]));
            case "bundle" -> {
                Player other = StandIn.player(args[2]);
                var at = other.getLocation();
                yield new ClientboundBundlePacket(List.of(health(other, Float.parseFloat(args[3])),
                        new ClientboundSoundPacket("entity.player.hurt", at.getX(), at.getY(), at.getZ())));
            }
            case "swing" -> {
                for (int i = args.length > 2 ? Integer.parseInt(args[2]) : 1; i > 0; i--)
                    channel(player).writeInbound(new ServerboundSwingPacket());
                yield null;
            }
            default -> throw new IllegalArgumentException("no packet kind " + args[0]);
        };
        if (packet != null) print(player, send(player, packet), "dropped");
    }

    /** The other player's entity data: its flags and the given health. */
    public static ClientboundSetEntityDataPacket health(Player other, float health) {
        // The shared flags byte, entry 0, is always sent as 0, so no flag such as on fire,
        // sneaking or sprinting is set, whatever the other player's real state is.
        return new ClientboundSetEntityDataPacket(other.getEntityId(), List.of(new DataValue(0, EntityDataSerializers.BYTE, (byte) 0),
                new DataValue(LivingEntity.DATA_HEALTH_ID.id(), EntityDataSerializers.FLOAT, health)));
    }

    /** The player's netty channel. */
    public static EmbeddedChannel channel(Player player) {
        // The cast holds only here, where each connection sits on an in-memory EmbeddedChannel; on
        // a Paper server the channel is a network socket channel, which keeps no outbound packets
        // for readOutbound.
        return (EmbeddedChannel) ((ServerPlayer) ((StandInPlayer) player).getHandle()).connection.connection.channel;
    }

    /** Sends the packet to the player the way the server does and returns what reached the client. */
    public static List<Object> send(Player player, Packet packet) {
        arrived(player);
        ((ServerPlayer) ((StandInPlayer) player).getHandle()).connection.send(packet);
        return arrived(player);
    }

    /** The packets that reached the player's client since last asked. */
    public static List<Object> arrived(Player player) {
        List<Object> packets = new ArrayList<>();
        for (Object packet; (packet = channel(player).readOutbound()) != null; ) packets.add(packet);
        return packets;
    }

    private static void print(Player player, List<Object> packets, String none) {
        if (packets.isEmpty()) StandIn.print("[" + player.getName() + " receives] " + none);
        for (Object packet : packets)
            for (String line : describe(player, packet).split("\n")) StandIn.print("[" + player.getName() + " receives] " + line);
    }

    /** A packet in plain words, as the player's client reads it. */
    public static String describe(Player viewer, Object packet) {
        World world = viewer.getWorld();
        int minSection = world.getMinHeight() >> 4;
        return switch (packet) {
            case ClientboundLevelChunkWithLightPacket chunk -> {
                int[][] sections = Sections.decode(chunk.chunkData().buffer, (world.getMaxHeight() - world.getMinHeight()) >> 4,
                        !Bukkit.getMinecraftVersion().startsWith("1."));
                StringBuilder text = new StringBuilder("chunk " + chunk.x() + " " + chunk.z());
                for (int s = 0; s < sections.length; ) {
                    String blocks = Sections.describe(sections[s]);
                    int last = s;
                    while (last + 1 < sections.length && Sections.describe(sections[last + 1]).equals(blocks)) last++;
                    text.append("\n  section ").append(range(minSection + s, minSection + last)).append(": ").append(blocks);
                    s = last + 1;
                }
                Map<Material, IntSummaryStatistics> entities = new TreeMap<>();
                for (var entity : chunk.chunkData().blockEntitiesData)
                    entities.computeIfAbsent(entity.type(), t -> new IntSummaryStatistics()).accept(entity.y());
                text.append("\n  block entities:").append(entities.isEmpty() ? " none" : "");
                entities.forEach((type, y) -> text.append(" ").append(type).append(" x").append(y.getCount())
                        .append(" at y ").append(range(y.getMin(), y.getMax())));
                yield text.append("\n  ").append(light(chunk.lightData(), minSection)).toString();
            }
            case ClientboundLightUpdatePacket light -> "light " + light.x() + " " + light.z() + ": " + light(light.lightData(), minSection);
            case ClientboundBlockUpdatePacket update -> "block update " + update.pos().getX() + " " + update.pos().getY() + " "
                    + update.pos().getZ() + ": " + update.blockState().material();
            case ClientboundSoundPacket sound -> "sound " + sound.sound() + " at " + sound.x() + " " + sound.y() + " " + sound.z();
            case ClientboundLevelParticlesPacket particles -> "particles " + particles.particle() + " at " + particles.x() + " "
                    + particles.y() + " " + particles.z();
            case ClientboundExplodePacket explode -> "explosion at " + explode.center().x() + " " + explode.center().y() + " "
                    + explode.center().z();
            case ClientboundSetEntityDataPacket data -> {
                String name = "entity " + data.id();
                for (Player p : Bukkit.getOnlinePlayers()) if (p.getEntityId() == data.id()) name = p.getName();
                StringBuilder text = new StringBuilder("entity data of " + name + ":");
                for (DataValue value : data.packedItems())
                    text.append(value.id() == LivingEntity.DATA_HEALTH_ID.id() ? " health " : " slot " + value.id() + " ").append(value.value());
                yield text.toString();
            }
            case ClientboundBundlePacket bundle -> {
                StringBuilder text = new StringBuilder("bundle:");
                for (Packet sub : bundle.subPackets()) text.append("\n  ").append(describe(viewer, sub).replace("\n", "\n  "));
                yield text.toString();
            }
            case ClientboundPlayerInfoUpdatePacket info -> "player info: listed " + String.join(", ", info.listed());
            default -> packet.getClass().getSimpleName();
        };
    }

    /** Which sections carry light and which are marked empty; light section i lies at section minSection + i - 1. */
    private static String light(ClientboundLightUpdatePacketData light, int minSection) {
        return "sky light " + sections(light.skyYMask(), minSection) + ", empty " + sections(light.emptySkyYMask(), minSection)
                + "; block light " + sections(light.blockYMask(), minSection) + ", empty " + sections(light.emptyBlockYMask(), minSection);
    }

    private static String sections(BitSet mask, int minSection) {
        List<String> ranges = new ArrayList<>();
        for (int i = mask.nextSetBit(0); i >= 0; i = mask.nextSetBit(i)) {
            int end = mask.nextClearBit(i);
            ranges.add(range(minSection + i - 1, minSection + end - 2));
            i = end;
        }
        return ranges.isEmpty() ? "none" : String.join(",", ranges);
    }

    private static String range(int from, int to) {
        return from == to ? String.valueOf(from) : from + ".." + to;
    }
}
