/*
 * Drives the Guard admin menu as an operator would: the test opens it with /eco ac, finds buttons
 * by the start of their shown name rather than by slot, clicks them, and checks the page titles,
 * item names and the saved config.json. The helpers read the open top inventory with colour codes
 * stripped. The click helper waits one tick after each click, so the reopened page is there before
 * the next lookup. The test first causes one Reach flag so that the player and flag pages have
 * data. It then changes a number setting, a text setting typed in chat and a player exemption, and
 * checks that each reaches the file.
 */
package tamir.simpleeco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;
import standin.StandIn;
import standin.StandInPlayer;

/** The Guard menu (/eco ac) as an operator clicks through it. */
class GuardMenuTest extends PluginTest {
    /** The item names of the open window, slot by slot. */
    static List<String> names(StandInPlayer p) {
        // Empty slots become an empty string, so each list index stays equal to its slot number,
        // which click relies on.
        Inventory top = p.getOpenInventory().getTopInventory();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < top.getSize(); i++) {
            names.add(top.getItem(i) == null ? "" : StandIn.strip(top.getItem(i).getItemMeta().getDisplayName()));
        }
        return names;
    }

    static String title(StandInPlayer p) {
        return StandIn.strip(p.getOpenInventory().getTitle());
    }

    /** Left-clicks the item whose name starts with the text; the page opens again on the next tick. */
    static void click(StandInPlayer p, String name) {
        List<String> names = names(p);
        int slot = 0;
        // The scan starts at slot 0, so the first name with the prefix wins. Running off the end
        // throws with the title and every name, so a failed lookup shows what the page held.
        while (!names.get(slot).startsWith(name)) {
            if (++slot == names.size()) throw new AssertionError(name + " not in " + title(p) + ": " + names);
        }
        p.click(slot, ClickType.LEFT);
        StandIn.tick(1);
    }

    @Test
    void walksThePagesAndSavesWhatAClickChanges() throws Exception {
        StandInPlayer admin = join("Admin"), cheater = join("Cheater"), victim = join("Victim");
        admin.setOp(true);
        // A graceUntil of 0 is already past, so the attack below is checked and flagged at once.
        Guard.state(cheater.getUniqueId()).graceUntil = 0;
        // Cheater at x 0.5 and victim at x 6.5 stand 6 blocks apart on the x axis.
        StandIn.move(cheater, 0.5, 64, 0.5, -90, 0);
        StandIn.move(victim, 6.5, 64, 0.5, 0, 0);
        StandIn.attack(cheater, victim); // out of reach: one Reach flag
        Path config = folder.resolve("plugins/SimpleEco/config.json");

        run(admin, "/eco ac");
        assertEquals("Simple Eco Guard", title(admin));
        click(admin, "Checks");
        click(admin, "Speed: ON");
        assertEquals("Guard - Speed", title(admin));
        // One click raises 8.0 to 8.5, a step of 0.5, and the new value is in config.json right
        // away.
        click(admin, "Max speed: 8.0 blocks/s");
        assertTrue(names(admin).contains("Max speed: 8.5 blocks/s"));
        assertTrue(Files.readString(config).contains("\"maxSpeed\": 8.5"));

        run(admin, "/eco ac");
        click(admin, "Settings");
        click(admin, "Kick message");
        assertTrue(messages(admin).contains("[Eco] Type the new kick message:"), messages(admin).toString());
        StandIn.chat(admin, "Bye {player}");
        // Two ticks let the typed chat line be handled and the Settings page open again.
        tick(2);
        assertEquals("Guard - Settings", title(admin));
        assertTrue(Files.readString(config).contains("\"kickMessage\": \"Bye {player}\""));

        run(admin, "/eco ac");
        click(admin, "Players");
        click(admin, "Cheater");
        assertEquals("Guard - Cheater", title(admin));
        assertTrue(names(admin).contains("Reach: VL 1.0"));
        click(admin, "Exempt from Guard: OFF");
        assertTrue(names(admin).contains("Exempt from Guard: ON"));
        assertTrue(Files.readString(config).contains(cheater.getUniqueId().toString()));

        run(admin, "/eco ac");
        click(admin, "Recent Flags");
        click(admin, "Cheater - Reach");
        assertEquals("Guard - Cheater", title(admin));
        // Each pair is a main-page button and a name expected on the page it opens. The title
        // check uses only the button's first word, so "Underground Hider" must give a title
        // starting "Guard - Underground".
        String[][] pages = {{"Anti-Xray", "Anti-xray: ON"}, {"Underground Hider", "Underground Hider: ON"},
                {"Grim Anticheat", "Grim is not installed"}};
        for (String[] page : pages) {
            run(admin, "/eco ac");
            click(admin, page[0]);
            assertTrue(title(admin).startsWith("Guard - " + page[0].split(" ")[0]) && names(admin).contains(page[1]),
                    title(admin) + names(admin));
        }
    }
}
