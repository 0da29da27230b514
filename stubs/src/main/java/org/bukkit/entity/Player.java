// Stand-in for the Bukkit API (see README).
package org.bukkit.entity;

import net.kyori.adventure.audience.Audience;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public interface Player extends HumanEntity, CommandSender, Audience, OfflinePlayer {
    @Override String getName();
    boolean isOnline();
    boolean isSneaking();
    boolean getAllowFlight();
    int getPing();
    void updateInventory();
    void updateCommands();
    void saveData();
    void kickPlayer(String reason);
    void playSound(Location location, Sound sound, float volume, float pitch);
    void showPlayer(Plugin plugin, Player player);
    void hidePlayer(Plugin plugin, Player player);
    void showEntity(Plugin plugin, Entity entity);
    void hideEntity(Plugin plugin, Entity entity);
    Spigot spigot();

    /** Chat-component messages; the server subclasses it. */
    class Spigot {
        public void sendMessage(BaseComponent... components) { throw new UnsupportedOperationException(); }
        public void sendMessage(ChatMessageType position, BaseComponent component) { throw new UnsupportedOperationException(); }
    }
}
