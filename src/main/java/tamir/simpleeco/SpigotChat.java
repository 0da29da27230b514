/*
 * Builds BungeeCord chat components and sends them through Player.spigot(), one method for a
 * two-button prompt and one for the action bar.
 */
package tamir.simpleeco;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;

/** Chat-component prompts and action bar messages. */
final class SpigotChat {
    /**
     * Legacy color codes in text are parsed first, then the two buttons are appended; [ACCEPT]
     * follows the text with no space, and yes and no are the commands the buttons run.
     */
    static void ask(Player to, String text, String yes, String no) {
        List<BaseComponent> parts = new ArrayList<>(Arrays.asList(TextComponent.fromLegacyText(text)));
        parts.add(btn("[ACCEPT]", ChatColor.GREEN, yes));
        parts.add(new TextComponent(" "));
        parts.add(btn("[DENY]", ChatColor.RED, no));
        to.spigot().sendMessage(parts.toArray(new BaseComponent[0]));
    }

    private static TextComponent btn(String label, ChatColor color, String cmd) {
        TextComponent btn = new TextComponent(label);
        btn.setColor(color);
        // RUN_COMMAND makes the client send cmd when the player clicks the label.
        btn.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, cmd));
        return btn;
    }

    static void bar(Player player, String text) {
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(text));
    }
}
