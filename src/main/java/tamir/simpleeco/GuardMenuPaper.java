/*
 * Adapts the menu's server interface to a live Bukkit server. Methods that take an admin or target
 * UUID look the player up through Bukkit and do nothing, or return false, when that player is
 * offline. Grim lookups find the plugin by the name "GrimAC", and a reload runs "grim reload" as
 * the console.
 */
package tamir.simpleeco;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** What the menu needs from a real Bukkit server. */
final class GuardMenuPaper implements GuardMenu.Server {

    @Override
    public List<Online> online() {
        List<Online> result = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            result.add(new Online(player.getUniqueId(), player.getName(), SmpGuard.ping(player)));
        }
        return result;
    }

    @Override
    public boolean grimLoaded() {
        return SmpGuard.grimActive();
    }

    @Override
    public String grimVersion() {
        Plugin grim = Bukkit.getPluginManager().getPlugin("GrimAC");
        // An empty string stands for "not loaded", so callers never get null here.
        return grim == null ? "" : Edition.on.ver(grim);
    }

    @Override
    public boolean mayEditCommands(UUID player) {
        var online = Bukkit.getPlayer(player);
        return online != null && online.hasPermission("simpleeco.anticheat.commands");
    }

    @Override
    public String grimUnavailable() {
        // Null means the feature is available and a string is the reason it isn't; needsPaper
        // follows the same convention.
        return grimLoaded() ? null : "Grim isn't installed on this server.";
    }

    @Override
    public String needsPaper() {
        return Edition.on.full() ? null : "This is a plain Bukkit/Spigot server.";
    }

    /** Where Grim keeps its files. */
    @Override
    public Path grimFolder() {
        Plugin grim = Bukkit.getPluginManager().getPlugin("GrimAC");
        // Without the plugin this still returns a path, a "GrimAC" folder resolved under
        // Edition.on.dir(), so callers get no null.
        return grim != null ? grim.getDataFolder().toPath()
                : Edition.on.dir().resolve("GrimAC");
    }

    @Override
    public boolean grimReload() {
        // Returns dispatchCommand's boolean result, so false comes back when the console could not
        // run the command.
        return Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "grim reload");
    }

    @Override
    public boolean teleport(UUID admin, UUID target) {
        var self = Bukkit.getPlayer(admin);
        var other = Bukkit.getPlayer(target);
        // Both players must be online; otherwise nothing is closed or moved and false is returned.
        if (self == null || other == null) {
            return false;
        }
        self.closeInventory();
        return self.teleport(other);
    }

    @Override
    public void prompt(UUID admin, String what, String current, Consumer<String> done) {
        var player = Bukkit.getPlayer(admin);
        if (player == null) {
            return;
        }
        // The menu is closed so the admin can type the reply in chat. The placeholders listed next
        // are the ones GuardEngine.fill substitutes.
        player.closeInventory();
        player.sendMessage(SimpleEco.prefix("Current: " + current));
        player.sendMessage(SimpleEco.prefix("Placeholders: {player} {check} {vl} {uuid}"));
        ChatPrompts.prompt(player, "Type the new " + what.toLowerCase(Locale.ROOT) + ":", done);
    }

    @Override
    public void record(UUID admin, String what) {
        var player = Bukkit.getPlayer(admin);
        if (player != null) {
            SimpleEco.recordAdminAction(player, what);
        }
    }

    @Override
    public void message(UUID admin, String text) {
        var player = Bukkit.getPlayer(admin);
        if (player != null) {
            SimpleEco.msg(player, text);
        }
    }

    @Override
    public void open(UUID admin, String target, int page) {
        var player = Bukkit.getPlayer(admin);
        if (player != null) {
            EcoMenu.openGuard(player, target, page);
        }
    }
}
