// Stand-in for the Bukkit API (see README).
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

/** A named command with aliases, an optional permission and usage text. */
public abstract class Command {
    private final String name;
    private List<String> aliases = new ArrayList<>();
    private String permission, permissionMessage, usage;

    protected Command(String name) { this.name = name; this.usage = "/" + name; }

    public String getName() { return name; }
    public List<String> getAliases() { return aliases; }
    public Command setAliases(List<String> aliases) { this.aliases = new ArrayList<>(aliases); return this; }
    public String getPermission() { return permission; }
    public void setPermission(String permission) { this.permission = permission; }
    public Command setPermissionMessage(String message) { permissionMessage = message; return this; }
    public String getUsage() { return usage; }
    public Command setUsage(String usage) { this.usage = usage; return this; }

    /** Runs the command; label is the name or alias typed. */
    public abstract boolean execute(CommandSender sender, String label, String[] args);

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) { return new ArrayList<>(); }

    /** True when the sender holds one of the ';'-separated permissions (or none is set); otherwise tells the sender. */
    public boolean testPermission(CommandSender sender) {
        if (permission == null || permission.isEmpty()) return true;
        for (String p : permission.split(";")) if (sender.hasPermission(p)) return true;
        sender.sendMessage(permissionMessage != null ? permissionMessage : "\u00A7cYou do not have permission to use this command.");
        return false;
    }
}
