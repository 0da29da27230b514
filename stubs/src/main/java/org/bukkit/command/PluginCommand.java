// Stand-in for the Bukkit API (see README).
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

/** A command owned by a plug-in, run by its executor and completed by its tab completer. */
public class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) { super(name); this.owner = owner; }

    public Plugin getPlugin() { return owner; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    /** Checks the permission, then calls the executor; a false result shows the usage. */
    @Override public boolean execute(CommandSender sender, String label, String[] args) {
        if (!owner.isEnabled()) {
            sender.sendMessage("Cannot run /" + label + ": plug-in " + owner.getName() + " is disabled.");
            return false;
        }
        if (!testPermission(sender)) return true;
        if (executor == null) return false;
        boolean ok = executor.onCommand(sender, this, label, args);
        if (!ok && getUsage() != null && !getUsage().isEmpty())
            for (String line : getUsage().replace("<command>", label).split("\n")) sender.sendMessage(line);
        return ok;
    }

    /** The tab completer's list (the executor's when it completes too); empty when there is none. */
    @Override public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        TabCompleter t = completer != null ? completer : executor instanceof TabCompleter c ? c : null;
        List<String> result = t == null ? null : t.onTabComplete(sender, this, alias, args);
        return result == null ? new ArrayList<>() : result;
    }
}
