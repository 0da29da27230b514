/*
 * Checks what the plugin's packet handling on Paper lets reach a client: hidden underground
 * sections and light, other players' health, player listing when a player is hidden, and swing
 * timing for the autoclicker check. It also checks that anti-xray settings are written into
 * Paper's world config files. send passes a packet through the player's channel, and describe
 * turns the packets that come out into text lines, with "dropped" for an empty result. assertHas
 * checks fragments of that text, so each test states only the parts it needs.
 */
package tamir.simpleeco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.*;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.junit.jupiter.api.Test;
import standin.StandIn;
import standin.StandInPlayer;
import standin.StandInWorld;
import standin.paper.PaperSide;

/** Packets written to a player's channel on the Paper stand-in, and what reaches the client. */
class PaperProtectionTest extends PluginTest {
    static String send(StandInPlayer player, Packet packet) {
        return describe(player, PaperSide.send(player, packet));
    }

    static String describe(StandInPlayer player, List<Object> packets) {
        // An empty list means the packet was filtered out entirely.
        return packets.isEmpty() ? "dropped" : packets.stream().map(p -> PaperSide.describe(player, p)).collect(Collectors.joining("\n"));
    }

    static void assertHas(String text, String... parts) {
        for (String part : parts) assertTrue(text.contains(part), text);
    }

    @Test
    void undergroundHiderSendsRockBelowTheFloorUntilThePlayerGoesDown() {
        StandInPlayer alice = join("Alice");
        World world = alice.getWorld();
        // Fills the whole 16 × 16 layer at y -60 of chunk 0,0 with diamond ore: i & 15 is x and i
        // >> 4 is z.
        for (int i = 0; i < 256; i++) StandIn.setBlock(world, i & 15, -60, i >> 4, Material.DIAMOND_ORE);
        StandIn.setBlock(world, 1, -59, 1, Material.CHEST);
        // One chest sits below the floor and one above. At the surface, only the one at y 60 is
        // sent.
        StandIn.setBlock(world, 1, 60, 1, Material.CHEST);
        LevelChunk chunk = new LevelChunk((ServerLevel) ((StandInWorld) world).getHandle(), 0, 0);

        // While the player is at the surface, sections -4 to 2 arrive as solid stone, and sky
        // light for sections -5 to 1 arrives empty.
        String surface = send(alice, ClientboundLevelChunkWithLightPacket.of(chunk));
        assertHas(surface, "section -4..2: STONE x4096", "block entities: CHEST x1 at y 60", "sky light 2..20, empty -5..1");
        assertHas(send(alice, new ClientboundLightUpdatePacket(0, 0, ClientboundLightUpdatePacketData.of(chunk.sections()))),
                "sky light 2..20, empty -5..1");
        // Block, sound, particle and explosion packets at y 20 or lower fall in the hidden range
        // and are dropped. The sound at y 40 passes.
        assertEquals("dropped", send(alice, new ClientboundBlockUpdatePacket(new BlockPos(1, -60, 1), Block.stateOf(Material.STONE))));
        assertEquals("dropped", send(alice, new ClientboundSoundPacket("block.stone.break", 1, 20, 1)));
        assertEquals("dropped", send(alice, new ClientboundLevelParticlesPacket("flame", 1, 20, 1)));
        assertEquals("dropped", send(alice, new ClientboundExplodePacket(new Vec3(1, 20, 1))));
        assertEquals("sound block.stone.break at 1.0 40.0 1.0", send(alice, new ClientboundSoundPacket("block.stone.break", 1, 40, 1)));

        // After moving down to y -40, the next tick sends the chunk again with the real blocks:
        // 3583 stone + 256 bedrock + 256 ore + 1 chest = 4096, and both chests.
        alice.teleport(new Location(world, 0.5, -40, 0.5));
        tick(1);
        assertHas(describe(alice, PaperSide.arrived(alice)), "section -4: STONE x3583, BEDROCK x256, DIAMOND_ORE x256, CHEST x1",
                "block entities: CHEST x2 at y -59..60", "sky light -5..20, empty none");
    }

    @Test
    void otherPlayersHealthArrivesFull() {
        StandInPlayer alice = join("Alice"), bob = join("Bob");
        // Bob's health of 5 reaches Alice as 20.0, also inside a bundle, while Alice's own health
        // passes unchanged.
        assertEquals("entity data of Bob: slot 0 0 health 20.0", send(alice, PaperSide.health(bob, 5)));
        assertHas(send(alice, new ClientboundBundlePacket(List.of(PaperSide.health(bob, 5), new ClientboundSoundPacket("hurt", 0, 64, 0)))),
                "  entity data of Bob: slot 0 0 health 20.0", "  sound hurt");
        assertEquals("entity data of Alice: slot 0 0 health 5.0", send(alice, PaperSide.health(alice, 5)));
    }

    @Test
    void antiEspKeepsAHiddenPlayerListed() {
        StandInPlayer alice = join("Alice"), bob = join("Bob");
        World world = alice.getWorld();
        // Builds a stone wall at x 10 between Alice and Bob. It is 30 blocks high from y 50 and 21
        // wide, from z -10 to 10; Bob is then moved to x 20.5.
        for (int i = 0; i < 30 * 21; i++) StandIn.setBlock(world, 10, 50 + i / 21, i % 21 - 10, Material.STONE);
        bob.teleport(new Location(world, 20.5, 64, 0.5));
        tick(40);
        // After 40 ticks Alice can no longer see Bob, yet the player info packet still lists him.
        assertFalse(alice.canSee(bob));
        assertHas(describe(alice, PaperSide.arrived(alice)), "player info: listed Bob");
    }

    @Test
    void swingsThroughTheChannelFeedTheAutoclicker() throws InterruptedException {
        StandInPlayer alice = join("Alice");
        alice.setOp(true);
        Guard.state(alice.getUniqueId()).graceUntil = 0;
        // 21 swings over 1.1 s reach the server in one late tick: their arrival times count, not the tick's.
        for (int i = 0; i < 21; i++) {
            PaperSide.channel(alice).writeInbound(new ServerboundSwingPacket());
            // The gaps alternate between 40 and 70 ms, about 18 swings per second on average, and
            // this must not flag.
            Thread.sleep(i % 2 == 0 ? 40 : 70);
        }
        tick(1);
        assertEquals(0, Guard.engine().flags(alice.getUniqueId(), GuardCheck.AUTOCLICKER));
        // 25 swings sent with no gap arrive together and fail the check. The operator sees the
        // result as a Guard message.
        for (int i = 0; i < 25; i++) PaperSide.channel(alice).writeInbound(new ServerboundSwingPacket());
        tick(1);
        assertTrue(messages(alice).stream().anyMatch(m -> m.startsWith("[Guard] Alice failed Autoclicker")), messages(alice).toString());
    }

    @Test
    void antiXraySettingsGoIntoPaperConfigWithOneBackup() throws Exception {
        StandIn.stop();
        // A separate server folder is used. The end world folder is deleted before the plugin
        // loads, so that world has no folder to write into.
        Path server = folder.resolve("server"), end = server.resolve("world_the_end"), nether = server.resolve("world_nether/paper-world.yml");
        Files.createDirectories(server.resolve("plugins/SimpleEco"));
        Files.createDirectories(nether.getParent());
        // engineMode 2 is set in the plugin config. The nether file already has anti-xray set to
        // disabled.
        Files.writeString(server.resolve("plugins/SimpleEco/config.json"), "{\"antiXray\": {\"engineMode\": 2}}");
        Files.writeString(nether, "anticheat:\n  anti-xray:\n    enabled: false\n");
        StandIn.start(server.toFile());
        // Paper reads server.properties and config/ where it runs: the test run folder stands for the server folder.
        Files.copy(server.resolve("server.properties"), Path.of("server.properties"), StandardCopyOption.REPLACE_EXISTING);
        Files.delete(end);
        plugin = StandIn.server.loadPlugin(PluginTest.class.getClassLoader());
        // The defaults file, the overworld and the nether each get engine mode 2 and a
        // hidden-blocks list, while the deleted end folder gets no file.
        for (Path file : List.of(Path.of("config/paper-world-defaults.yml"), server.resolve("world/paper-world.yml"), nether))
            assertHas(Files.readString(file), "engine-mode: 2", "hidden-blocks:");
        assertFalse(Files.exists(end.resolve("paper-world.yml")));

        // Once the end folder exists, enabling the plugin writes its paper-world.yml, with
        // anti-xray shown as disabled there.
        Files.createDirectories(end);
        Bukkit.getPluginManager().enablePlugin(plugin);
        assertHas(Files.readString(end.resolve("paper-world.yml")), "enabled: false");

        StandIn.stop();
        // A second start with engine mode 1 rewrites the nether file. The .before-simpleeco copy
        // still holds the first original text, so the backup is not overwritten.
        Files.writeString(server.resolve("plugins/SimpleEco/config.json"), "{\"antiXray\": {\"engineMode\": 1}}");
        StandIn.start(server.toFile());
        plugin = StandIn.load(PluginTest.class.getClassLoader());
        assertHas(Files.readString(nether), "engine-mode: 1");
        assertEquals("anticheat:\n  anti-xray:\n    enabled: false\n", Files.readString(Path.of(nether + ".before-simpleeco")));
    }
}
