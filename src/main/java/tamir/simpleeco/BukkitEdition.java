/*
 * Implements the plain Bukkit edition. It samples tick gaps into a ring buffer to report TPS and
 * passes melee hits by players to SmpGuard, which may cancel them. Prompts and action-bar text go
 * through SpigotChat until that class fails to link, after which prompts become plain chat and
 * bars are dropped. init must run so the per-tick sampler exists.
 */
package tamir.simpleeco;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.plugin.Plugin;

final class BukkitEdition extends Edition implements Listener {
    private final long[] gaps = new long[100];
    private int idx;
    private long last;
    private boolean chat = true;

    @Override boolean full() { return false; }

    @Override
    void init(Plugin plugin) {
        // Seeding every slot with 50 ms, one ideal tick, makes tps read 20 until real gaps replace
        // them.
        Arrays.fill(gaps, 50_000_000L);
        Bukkit.getPluginManager().registerEvents(this, plugin);
        Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
    }

    private void tick() {
        long now = System.nanoTime();
        // The first tick has no previous time, so nothing is recorded; idx wraps after 100 slots.
        if (last != 0) {
            gaps[idx] = now - last;
            idx = (idx + 1) % gaps.length;
        }
        last = now;
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void hit(EntityDamageByEntityEvent e) {
        if (!(e.getDamager() instanceof Player attacker)) return;
        if (e.getCause() != EntityDamageEvent.DamageCause.ENTITY_ATTACK) return;
        if (SmpGuard.attack(attacker, e.getEntity())) e.setCancelled(true);
    }

    @Override
    double tps() {
        long total = 0;
        for (long gap : gaps) total += gap;
        // Averages the gap over 100 slots: a 5 s sum gives 1e9*100/5e9 = 20, a 10 s sum gives 10,
        // and results are capped at 20.
        return total <= 0 ? 20.0 : Math.min(20.0, 1_000_000_000.0 * gaps.length / total);
    }

    @Override
    long[] nspt() { return gaps.clone(); }

    @Override
    String mc() {
        String raw = Bukkit.getBukkitVersion();
        int cut = raw.indexOf('-');
        return cut < 0 ? raw : raw.substring(0, cut);
    }

    @Override
    void ask(Player player, String prompt, String yes, String no) {
        // A LinkageError means the SpigotChat API is absent, so chat turns off for later calls and
        // this prompt falls through to plain text.
        if (chat) {
            try { SpigotChat.ask(player, prompt, yes, no); return; }
            catch (LinkageError e) { chat = false; }
        }
        player.sendMessage(prompt + "§7Type §a" + yes + " §7or §c" + no);
    }

    @Override
    void bar(Player player, String text) {
        if (!chat) return;
        try { SpigotChat.bar(player, text); }
        catch (LinkageError e) { chat = false; }
    }

    @Override boolean none(RecipeChoice choice) { return false; }
    @Override List<String> ids(RecipeChoice choice) { return null; }
    @Override String ver(Plugin plugin) { return plugin.getDescription().getVersion(); }

    @Override
    Path dir() {
        return SimpleEcoPlugin.get().getDataFolder().toPath().getParent();
    }
}
