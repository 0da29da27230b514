package tamir.simpleeco;

import java.util.ArrayList;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/** Friend profiles, team lookup and the friend and team chat modes. Data lives in SimpleEco.DATA. */
public final class SocialManager {
    private SocialManager() {}

    /** The live profile stored in DATA, created on first use. */
    public static FriendProfile profile(String uuid) {
        FriendProfile profile = SimpleEco.DATA.friendProfiles.computeIfAbsent(uuid, key -> new FriendProfile());
        if (profile.friends == null) profile.friends = new ArrayList<>();
        if (profile.requests == null) profile.requests = new ArrayList<>();
        return profile;
    }

    /** Null when the player has no team or the stored team id points at nothing. */
    public static TeamData teamFor(Player player) {
        String id = SimpleEco.DATA.playerTeams.get(player.getUniqueId().toString());
        return id == null ? null : SimpleEco.DATA.teams.get(id);
    }

    /** Reads only, so it creates no profile. */
    public static boolean areFriends(String uuid, String other) {
        FriendProfile profile = SimpleEco.DATA.friendProfiles.get(uuid);
        return profile != null && profile.friends != null && profile.friends.contains(other);
    }

    /** Makes both players friends, drops the requests between them and saves. */
    public static void addFriendship(String owner, String other) {
        FriendProfile first = profile(owner);
        FriendProfile second = profile(other);
        if (!first.friends.contains(other)) first.friends.add(other);
        if (!second.friends.contains(owner)) second.friends.add(owner);
        first.requests.remove(other);
        second.requests.remove(owner);
        SimpleEco.save();
    }

    /**
     * Runs on the chat thread. Returns false, which cancels the public message, when the player
     * chats with a friend or, while the teams module is on, with their team; the message then goes
     * to them alone.
     */
    public static boolean handleChat(Player player, String message) {
        String uuid = player.getUniqueId().toString();
        String friend = SimpleEco.DATA.privateChatTargets.get(uuid);
        if (friend != null) {
            friendMessage(player, friend, message);
            return false;
        }
        if (Boolean.TRUE.equals(SimpleEco.DATA.teamChatMode.get(uuid)) && SimpleEco.moduleEnabled("teams") && teamFor(player) != null) {
            teamMessage(player, message);
            return false;
        }
        return true;
    }

    private static void friendMessage(Player player, String friend, String message) {
        Player target = EcoMenu.playerFromUuid(friend);
        if (target == null) {
            SimpleEco.msg(player, "That friend is offline. Turn friend chat off in the Friends menu to talk publicly.");
            return;
        }
        String line = ChatColor.AQUA + "[Friend] " + player.getName() + ": " + ChatColor.WHITE + message;
        player.sendMessage(line);
        target.sendMessage(line);
    }

    /** Sends a message to the online members of the player's team. */
    public static void teamMessage(Player player, String message) {
        TeamData team = teamFor(player);
        if (team == null) {
            SimpleEco.msg(player, "You are not in a team.");
            return;
        }
        String line = ChatColor.LIGHT_PURPLE + "[" + team.name + "] " + player.getName() + ": " + ChatColor.WHITE + message;
        for (String member : team.members) {
            Player online = EcoMenu.playerFromUuid(member);
            if (online != null) online.sendMessage(line);
        }
    }
}
