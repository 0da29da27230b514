// Stand-in server (see README): the scheduler, run one tick at a time by the server.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StandInScheduler implements BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private int ids;
    long tick;

    final class Task implements BukkitTask {
        final int id = ++ids;
        final Plugin plugin;
        final Runnable run;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable run, long due, long period) { this.plugin = plugin; this.run = run; this.due = due; this.period = period; }

        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() { cancelled = true; }
    }

    private synchronized Task add(Plugin plugin, Runnable run, long delay, long period) {
        // Bukkit throws IllegalPluginAccessException for a disabled plug-in and
        // IllegalArgumentException for null, but here both give IllegalStateException.
        if (plugin == null || !plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task task = new Task(plugin, run, tick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, 1, -1); }
    /**
     * Bukkit treats a period of -1 or less as run once, but here it is raised to 1 and repeats
     * every tick.
     */
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, delay, Math.max(1, period)); }

    @Override public synchronized void cancelTasks(Plugin plugin) { tasks.forEach(t -> { if (t.plugin == plugin) t.cancel(); }); }

    /** Advances one tick and runs, in order of scheduling, every task due. */
    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            tick++;
            tasks.removeIf(t -> t.cancelled);
            for (Task t : tasks) if (t.due <= tick) due.add(t);
        }
        for (Task t : due) {
            if (t.cancelled) continue;
            if (t.period > 0) t.due = tick + t.period; else t.cancelled = true;
            run(t);
        }
    }

    private static void run(Task t) {
        try {
            t.run.run();
        } catch (Throwable e) {
            Logger.getLogger("Server").log(Level.WARNING, "Task #" + t.id + " for " + t.plugin.getName() + " generated an exception", e);
        }
    }
}
