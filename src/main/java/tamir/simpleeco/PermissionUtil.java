package tamir.simpleeco;

import org.bukkit.command.CommandSender;

/** Permission checks for commands and menus. */
public final class PermissionUtil {
    private PermissionUtil() {}

    /** Operators (and a missing sender) pass every admin node. */
    public static boolean admin(CommandSender sender, String node) {
        return SimpleEco.isOp(sender) || sender.hasPermission(node);
    }

    public static boolean player(CommandSender sender, String node) {
        return sender.hasPermission(node);
    }
}
