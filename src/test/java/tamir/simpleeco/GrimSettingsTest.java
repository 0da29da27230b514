/*
 * Checks Guard's behaviour when a GrimAC plug-in is loaded. The Grim menu pages rewrite GrimAC's
 * config.yml and punishments.yml, changing only the lines they target. Guard's own checks go on
 * standby while it runs. Each test opens /eco ac as an op and clicks items by name through
 * GuardMenuTest's helpers.
 */
package tamir.simpleeco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import standin.StandIn;
import standin.StandInPlayer;

/** With GrimAC present: the Grim pages edit its files, and Guard's fallback checks stand by. */
class GrimSettingsTest extends PluginTest {
    @Override
    List<String> plugins() {
        // GrimAC is among the plugins the server loads for every test in this class.
        return List.of("GrimAC");
    }

    @Test
    void grimPagesEditItsFilesKeepingTheRest() throws Exception {
        StandInPlayer admin = join("Admin");
        admin.setOp(true);
        Path config = folder.resolve("plugins/GrimAC/config.yml"), punishments = folder.resolve("plugins/GrimAC/punishments.yml");
        // Snapshots, so the assertions compare whole files: any change beyond the targeted lines
        // fails them.
        String configBefore = Files.readString(config), punishmentsBefore = Files.readString(punishments);
        run(admin, "/eco ac");
        GuardMenuTest.click(admin, "Grim Anticheat");
        GuardMenuTest.click(admin, "Experimental checks: OFF");
        assertEquals(configBefore.replace("experimental-checks: false", "experimental-checks: true"), Files.readString(config));
        assertTrue(messages(admin).contains("[Eco] Saved and reloaded Grim."), messages(admin).toString());
        assertTrue(StandIn.consoleSender().messages().contains("GrimAC reloaded config.yml and punishments.yml."));

        GuardMenuTest.click(admin, "Reach");
        assertEquals("Grim - Reach", GuardMenuTest.title(admin));
        // One click each raises the alert level from 5 to 6, turns auto-kick on at VL 12 and
        // lengthens the forget time from 300 to 360 seconds.
        GuardMenuTest.click(admin, "Alert at VL 5");
        GuardMenuTest.click(admin, "Auto-kick: off");
        GuardMenuTest.click(admin, "Forget violations after 300 s");
        // The kick line is added right after the alert line and tagged simpleeco-kick.
        assertEquals(punishmentsBefore.replace("  Reach:\n    remove-violations-after: 300", "  Reach:\n    remove-violations-after: 360")
                .replace("      - \"5:5 [alert]\"\n", "      - \"6:5 [alert]\"\n"
                        + "      - \"12:0 kick %player% Kicked by Simple Eco Guard (%check_name%)\" # simpleeco-kick\n"),
                Files.readString(punishments));
        assertTrue(GuardMenuTest.names(admin).containsAll(List.of("Alert at VL 6", "Auto-kick: VL 12", "Forget violations after 360 s")));
    }

    @Test
    void groupWithoutAlertLineAlertsNever() throws Exception {
        StandInPlayer admin = join("Admin");
        admin.setOp(true);
        // A Timer group with only its checks list and no alert line.
        Files.writeString(folder.resolve("plugins/GrimAC/punishments.yml"), "Punishments:\n  Timer:\n    checks:\n      - Timer\n");
        run(admin, "/eco ac");
        GuardMenuTest.click(admin, "Grim Anticheat");
        GuardMenuTest.click(admin, "Timer");
        assertTrue(GuardMenuTest.names(admin).contains("Alert at VL never"), GuardMenuTest.names(admin).toString());
    }

    @Test
    void fallbackChecksStandByWhileGrimRuns() {
        StandInPlayer admin = join("Admin"), cheater = join("Cheater"), victim = join("Victim");
        admin.setOp(true);
        Guard.state(cheater.getUniqueId()).graceUntil = 0;
        StandIn.move(cheater, 0.5, 64, 0.5, -90, 0);
        StandIn.move(victim, -5.5, 64, 0.5, 0, 0); // behind him and out of reach
        StandIn.attack(cheater, victim);
        // Reach is on standby while Grim runs, yet the hit on a player behind still counts one
        // Killaura flag.
        assertEquals(0, Guard.engine().flags(cheater.getUniqueId(), GuardCheck.REACH));
        assertEquals(1, Guard.engine().flags(cheater.getUniqueId(), GuardCheck.KILLAURA));
        run(admin, "/eco ac");
        GuardMenuTest.click(admin, "Checks");
        assertTrue(GuardMenuTest.names(admin).containsAll(List.of("Reach: STANDBY", "Killaura: ON")));
    }
}
