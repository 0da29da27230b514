/*
 * Shows a player with the HUD enabled a one-line status of balance, leaderboard rank and current
 * job through Edition.on.bar. clear sends an empty bar.
 */
package tamir.simpleeco;

import org.bukkit.entity.Player;

public class SidebarManager {
    public static void update(Player p) {
        if (p == null || SimpleEco.DATA==null) return;
        SimpleEco.DATA.fixNulls();
        // The toggle defaults to false, so a player with no stored setting sees nothing.
        if(!SimpleEco.moduleEnabled("hud") || !SimpleEco.DATA.hudEnabled.getOrDefault(p.getUniqueId().toString(),false))return;
        int rank = SimpleEco.rank(p.getUniqueId());
        // A rank of zero or below is shown as "None".
        String rankText = rank<=0?"None":"#"+rank;
        String job = SimpleEco.stringStat(SimpleEco.DATA.currentJobs,p.getUniqueId(),"None");
        Edition.on.bar(p,"Money: "+SimpleEco.balanceText(p.getUniqueId())+" | Rank: "+rankText+" | Job: "+job);
    }

    public static void clear(Player p) { if (p != null) Edition.on.bar(p, ""); }
}
