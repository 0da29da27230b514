/*
 * Runs Guard's checks on the StandIn server by moving players and making them hit, swing, break,
 * place and click, then reads the flag counts from Guard.engine(). The helpers place players at
 * block centres, set up a face-to-face hit along the x axis and skip the join grace. In the
 * parameterized test the flagged player works near x 0 and the fair one near x 100, so their
 * actions never mix. The last test drives a GuardEngine directly with recording hooks and explicit
 * millisecond times.
 */
package tamir.simpleeco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import standin.StandIn;
import standin.StandInPlayer;

/** Guard's checks, alerts, punishments and exemptions as the stand-in server runs them. */
class GuardChecksTest extends PluginTest {
    /** A player the checks judge at once, without the join grace. */
    StandInPlayer player(String name) {
        StandInPlayer p = join(name);
        // Zero grace means judging starts with the first action.
        Guard.state(p.getUniqueId()).graceUntil = 0;
        return p;
    }

    static void at(StandInPlayer p, double x, double y, float yaw, float pitch) {
        // Adding 0.5 stands the player in the middle of block x at z 0.5; y is used as given.
        StandIn.move(p, x + 0.5, y, 0.5, yaw, pitch);
    }

    /** The attacker at x faces +x and hits the victim dx blocks ahead (behind when negative). */
    static boolean hit(StandInPlayer attacker, StandInPlayer victim, int x, double dx) {
        at(attacker, x, 64, -90, 0);
        at(victim, x + dx, 64, 90, 0);
        // The result is whether the hit went through; a check that blocks the hit makes it false.
        return StandIn.attack(attacker, victim);
    }

    static int flags(StandInPlayer p, GuardCheck check) {
        return Guard.engine().flags(p.getUniqueId(), check);
    }

    /**
     * ANTIESP hides players instead of flagging actions and has its own test; every other constant
     * needs a case below, or the default branch fails with its id.
     */
    @ParameterizedTest
    @EnumSource(value = GuardCheck.class, mode = EnumSource.Mode.EXCLUDE, names = "ANTIESP")
    void flagsTheCheaterAndLeavesAFairPlayerAlone(GuardCheck check) {
        // Victim and Other are only targets, one for each side.
        StandInPlayer cheater = player("Cheater"), fair = player("Fair"), victim = join("Victim"), other = join("Other");
        World world = cheater.getWorld();
        at(cheater, 0, 64, 0, 0);
        at(fair, 100, 64, 0, 0);
        switch (check) {
            case SPEED -> {
                tick(150); // past the join and movement graces
                for (int i = 1; i <= 3; i++) {
                    // The cheater moves 10 blocks every 5 ticks against the fair player's 1 block.
                    at(cheater, 10 * i, 64, 0, 0);
                    at(fair, 100 + i, 64, 0, 0);
                    tick(5);
                }
                // Back at its starting x of 0.5.
                assertEquals(0.5, cheater.getLocation().getX()); // set back
            }
            case FLY -> {
                tick(150);
                // Six blocks straight up, then held there for 25 ticks.
                at(cheater, 0, 70, 0, 0);
                tick(25);
                assertEquals(64, cheater.getLocation().getY()); // set back
            }
            case REACH -> {
                // Six blocks ahead is refused, while two blocks is allowed.
                assertFalse(hit(cheater, victim, 0, 6));
                assertTrue(hit(fair, other, 100, 2));
            }
            case WALLHIT -> {
                // Two stone blocks at x 2 stand between the cheater at 0.5 and the victim at 3.5;
                // the fair pair at x 100 has no wall.
                StandIn.setBlock(world, 2, 64, 0, Material.STONE);
                StandIn.setBlock(world, 2, 65, 0, Material.STONE);
                hit(cheater, victim, 0, 3);
                hit(fair, other, 100, 3);
            }
            case KILLAURA -> {
                // A negative dx puts the victim behind the hitter, who still faces +x.
                hit(cheater, victim, 0, -2);
                hit(fair, other, 100, 2);
            }
            case AUTOCLICKER -> {
                at(cheater, 0, 64, 0, -90); // looking at the open sky
                at(fair, 100, 64, 0, -90);
                // 25 swings in a row against 5, with no ticks in between.
                for (int i = 0; i < 25; i++) StandIn.swing(cheater);
                for (int i = 0; i < 5; i++) StandIn.swing(fair);
            }
            case NUKER -> {
                // The block at x 10 is out of reach from x 0.5; the fair player looks straight
                // down at the block beneath him.
                assertFalse(StandIn.breakBlock(cheater, 10, 63, 0));
                at(fair, 100, 64, 0, 90);
                assertTrue(StandIn.breakBlock(fair, 100, 63, 0));
            }
            case FASTPLACE -> {
                // 20 placements at once against 3.
                for (int i = 0; i < 20; i++) StandIn.place(cheater, i, 64, 3, Material.STONE);
                for (int i = 0; i < 3; i++) StandIn.place(fair, 100 + i, 64, 3, Material.STONE);
            }
            case FASTINVENTORY -> {
                StandIn.setBlock(world, 2, 64, 0, Material.CHEST);
                StandIn.setBlock(world, 102, 64, 0, Material.CHEST);
                StandIn.use(cheater, 2, 64, 0);
                StandIn.use(fair, 102, 64, 0);
                // 30 clicks in the chest against 5.
                for (int i = 0; i < 30; i++) cheater.click(0, ClickType.LEFT);
                for (int i = 0; i < 5; i++) fair.click(0, ClickType.LEFT);
                run(fair, "/sell box"); // fast moves in the sell box are not counted
                // The sell box must be open before the 30 fast clicks that are not counted.
                assertTrue(fair.getOpenInventory().getTopInventory().getHolder() instanceof SellBoxMenu);
                for (int i = 0; i < 30; i++) fair.click(0, ClickType.LEFT);
            }
            case XRAY -> {
                for (int x = 10; x <= 30; x += 10) {
                    StandIn.setBlock(world, x, 40, 0, Material.DIAMOND_ORE); // inside stone
                    StandIn.setBlock(world, x + 100, 40, 0, Material.DIAMOND_ORE);
                    StandIn.setBlock(world, x + 100, 41, 0, Material.AIR); // in a cave
                    // Each of the cheater's three ores is mined from stone, while the fair ores
                    // lie under air.
                    at(cheater, x, 41, 0, 90);
                    StandIn.breakBlock(cheater, x, 40, 0);
                    at(fair, x + 100, 41, 0, 90);
                    StandIn.breakBlock(fair, x + 100, 40, 0);
                }
            }
            default -> throw new IllegalArgumentException(check.id);
        }
        // Any check that flagged nothing fails with its id.
        assertTrue(flags(cheater, check) > 0, check.id);
        // The fair player may not be flagged for any check; the recent flags are printed on
        // failure.
        assertFalse(Guard.engine().flaggedPlayers().contains(fair.getUniqueId()), Guard.engine().recent().toString());
    }

    @Test
    void antiEspHidesAPlayerOutOfSightAndShowsHimAgain() {
        StandInPlayer viewer = join("Viewer"), target = join("Target"), fair = join("Fair"), seen = join("Seen");
        at(viewer, 0, 64, 0, 0);
        at(target, 20, 64, 0, 0);
        at(fair, 100, 64, 0, 0);
        at(seen, 120, 64, 0, 0);
        // A two-block stone wall at x 10 hides Target from Viewer; Fair and Seen have a clear
        // line.
        for (int y = 64; y <= 65; y++) StandIn.setBlock(viewer.getWorld(), 10, y, 0, Material.STONE);
        tick(20);
        assertFalse(viewer.canSee(target));
        assertTrue(fair.canSee(seen));
        for (int y = 64; y <= 65; y++) StandIn.setBlock(viewer.getWorld(), 10, y, 0, Material.AIR);
        tick(20);
        // Twenty ticks after the wall is removed, Target shows again.
        assertTrue(viewer.canSee(target));
    }

    @Test
    void alertReachesUnmutedStaffTheConsoleAndTheLog() throws Exception {
        StandInPlayer mod = join("Mod"), muted = join("Muted"), cheater = player("Cheater"), victim = join("Victim");
        mod.setOp(true);
        muted.setOp(true);
        run(muted, "/eco ac");
        muted.click(14, ClickType.LEFT); // My Alerts
        List<String> console = new ArrayList<>();
        // Collects the plugin logger's messages to prove the alert reaches the console.
        Handler handler = new Handler() {
            @Override public void publish(LogRecord r) { console.add(r.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        };
        plugin.getLogger().addHandler(handler);
        // Five refused hits from 6 blocks bring Reach to VL 5, where it alerts.
        for (int i = 0; i < 5; i++) hit(cheater, victim, 0, 6);
        plugin.getLogger().removeHandler(handler);
        String alert = "[Guard] Cheater failed Reach (VL 5.0) hit from 5.70 blocks (max 3.50)";
        assertTrue(messages(mod).contains(alert), messages(mod).toString());
        assertTrue(messages(muted).stream().noneMatch(m -> m.startsWith("[Guard]")), messages(muted).toString());
        assertTrue(console.contains(alert), console.toString());
        assertTrue(Files.readString(folder.resolve("plugins/SimpleEco/anticheat.log"))
                .contains(" Cheater (" + cheater.getUniqueId() + ") Reach VL 5.0 - hit from 5.70 blocks (max 3.50)\n"));
    }

    @Test
    void punishesAtThePunishLevelByKickBanOrCommand() {
        EcoConfig.AntiCheat config = Guard.config();
        // Both commands set a balance so their running can be seen: 1 for ban, 2 for a custom
        // command.
        config.banCommand = "eco set {player} 1";
        config.customCommand = "eco set {player} 2";
        EcoConfig.CheckSettings reach = config.check(GuardCheck.REACH);
        // Two flags reach the punish level.
        reach.punishVl = 2.0;
        StandInPlayer victim = join("Victim");
        List<StandInPlayer> punished = new ArrayList<>();
        for (String kind : List.of("kick", "ban", "command")) {
            reach.punishment = kind;
            // A fresh player for each kind, so the earlier punishment does not carry over.
            StandInPlayer cheater = player(kind + "er");
            hit(cheater, victim, 0, 6);
            tick(1);
            // After one flag the player is still online and untouched.
            assertTrue(cheater.isOnline() && SimpleEco.balance(cheater.getUniqueId()) == 1000, kind);
            hit(cheater, victim, 0, 6);
            tick(1);
            punished.add(cheater);
        }
        assertEquals("Kicked by Simple Eco Guard (Reach)", punished.get(0).kickReason());
        assertEquals(1, SimpleEco.balance(punished.get(1).getUniqueId()));
        assertEquals(2, SimpleEco.balance(punished.get(2).getUniqueId()));
        // A custom command does not kick.
        assertNull(punished.get(2).kickReason());
    }

    @Test
    void bypassExemptListAndCreativeAreNotChecked() {
        StandInPlayer bypass = player("Bypass"), listed = player("Listed"), creative = player("Creative"), victim = join("Victim");
        bypass.permissions.put("simpleeco.anticheat.bypass", true);
        Guard.config().exemptPlayers.add(listed.getUniqueId().toString());
        creative.setGameMode(GameMode.CREATIVE);
        // Hits from 6 blocks go through for all three, and none is flagged.
        for (StandInPlayer p : List.of(bypass, listed, creative)) assertTrue(hit(p, victim, 0, 6));
        assertTrue(Guard.engine().flaggedPlayers().isEmpty());
    }

    @Test
    void engineCountsLevelsHoldsAlertsDecaysAndPunishesOnce() {
        List<String> calls = new ArrayList<>();
        GuardEngine engine = new GuardEngine(new GuardEngine.Hooks() {
            @Override public void alert(GuardEngine.Flag flag) { calls.add("alert " + flag.vl()); }
            @Override public void log(String line) {}
            @Override public void punish(UUID id, String name, String kind, String command, String kick) { calls.add(kind + ": " + command); }
        });
        EcoConfig.AntiCheat config = new EcoConfig.AntiCheat();
        config.fix();
        config.check(GuardCheck.REACH).punishment = "ban"; // alert at 5, punish at 20, 3 s cooldown, 1 VL a minute
        UUID id = UUID.randomUUID();
        // Flags one VL at a time at 0, 100 up to 500 ms; the fifth, at 400, alerts at VL 5.
        for (int i = 0; i < 6; i++) engine.flag(config, id, "Bob", GuardCheck.REACH, 1, "", i * 100L);
        assertEquals(List.of("alert 5.0"), calls); // the 6th is inside the cooldown
        // 3,400 is 3 s after the alert at 400, so VL 7 alerts again.
        engine.flag(config, id, "Bob", GuardCheck.REACH, 1, "", 3_400);
        assertEquals(7, engine.vl(id, GuardCheck.REACH, 13_400, 1)); // held 10 s after the last flag
        // At 73,400, 70 s after the last flag, the 10 s hold leaves 60 s of decay, one VL, so 7
        // drops to 6.
        assertEquals(6, engine.vl(id, GuardCheck.REACH, 73_400, 1));
        // 6 + 14 = 20 reaches the punish level: one alert, then the ban with the default ban
        // command.
        engine.flag(config, id, "Bob", GuardCheck.REACH, 14, "", 73_400);
        // The punishment cleared the level, so this flag leaves VL 1 and neither alerts nor
        // punishes again.
        engine.flag(config, id, "Bob", GuardCheck.REACH, 1, "", 73_500);
        assertEquals(List.of("alert 5.0", "alert 7.0", "alert 20.0",
                "ban: ban Bob Cheating detected by Simple Eco Guard (Reach)"), calls);
        assertEquals(1, engine.vl(id, GuardCheck.REACH, 73_500, 1));
    }
}
