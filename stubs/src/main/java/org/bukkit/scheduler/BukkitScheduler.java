// Stand-in for the Bukkit API (see README).
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Tasks run on the server's ticks; delays and periods are in ticks. */
public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);
    void cancelTasks(Plugin plugin);
}
