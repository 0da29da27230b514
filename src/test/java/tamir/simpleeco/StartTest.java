package tamir.simpleeco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import standin.StandIn;
import standin.StandInPlayer;

/** Runs twice: as on Paper, and as on Spigot without the Paper part of the stand-in server (plugin/pom.xml). */
class StartTest extends PluginTest {
    @Test
    void startsAnswersAndStops() {
        assertEquals(!"spigot".equals(System.getProperty("edition")), Edition.on.full());
        assertTrue(plugin.isEnabled());
        StandInPlayer alice = join("Alice");
        run(alice, "/balance");
        assertTrue(messages(alice).contains("[Eco] Balance: $1,000"), messages(alice).toString());
        StandIn.stop();
        assertFalse(plugin.isEnabled());
        assertTrue(java.nio.file.Files.exists(folder.resolve("plugins/SimpleEco/economy.json")));
    }
}
