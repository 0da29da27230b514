// Test fixture: runs the plug-in in the stand-in server (see README).
package tamir.simpleeco;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import standin.StandIn;
import standin.StandInPlayer;

/** Each test gets a fresh stand-in server in a temporary folder with the plug-in loaded from the test class path. */
abstract class PluginTest {
    @TempDir
    Path folder;
    JavaPlugin plugin;

    @BeforeEach
    void startServer() throws Exception {
        StandIn.start(folder.toFile());
        for (String name : plugins()) StandIn.addPlugin(name);
        plugin = StandIn.load(PluginTest.class.getClassLoader());
    }

    /** Stand-in plug-ins (e.g. "GrimAC") added before the plug-in loads. */
    List<String> plugins() {
        return List.of();
    }

    @AfterEach
    void stopServer() {
        StandIn.stop();
    }

    /** A player joins; one tick runs. */
    StandInPlayer join(String name) {
        StandInPlayer player = StandIn.join(name);
        tick(1);
        return player;
    }

    /** The player types a command line ("/balance"); one tick runs. */
    void run(Player player, String line) {
        StandIn.command(player, line);
        tick(1);
    }

    /** The console types a command line; one tick runs. */
    void console(String line) {
        StandIn.console(line);
        tick(1);
    }

    void tick(int n) {
        StandIn.tick(n);
    }

    /** What the player has received so far, colour codes stripped. */
    List<String> messages(StandInPlayer player) {
        return player.messages();
    }
}
