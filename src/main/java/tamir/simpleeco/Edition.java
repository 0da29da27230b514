/*
 * Declares the platform-specific operations that the plugin calls through a single shared
 * instance. That instance is chosen once, when the class initializes, by checking whether a class
 * from the io.papermc.paper package is loadable: if so it builds PaperEdition reflectively, and
 * otherwise BukkitEdition. A failed construction throws IllegalStateException during class
 * initialization.
 */
package tamir.simpleeco;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.plugin.Plugin;

abstract class Edition {
    static final Edition on = pick();

    private static Edition pick() {
        String name = api() ? "tamir.simpleeco.PaperEdition" : "tamir.simpleeco.BukkitEdition";
        try { return (Edition) Class.forName(name).getDeclaredConstructor().newInstance(); }
        catch (ReflectiveOperationException e) { throw new IllegalStateException("Simple Eco could not start its " + name + " part", e); }
    }

    /**
     * It only probes whether the class can be loaded, without referring to it directly, so this
     * code still loads where that class is absent.
     */
    static boolean api() {
        try {
            Class.forName("io.papermc.paper.event.player.PrePlayerAttackEntityEvent");
            return true;
        } catch (ClassNotFoundException e) { return false; }
    }

    abstract boolean full();
    abstract void init(Plugin plugin);
    abstract double tps();
    abstract long[] nspt();
    abstract String mc();
    abstract void ask(Player player, String prompt, String accept, String deny);
    abstract void bar(Player player, String text);
    abstract boolean none(RecipeChoice choice);
    abstract List<String> ids(RecipeChoice choice);
    abstract String ver(Plugin plugin);
    abstract Path dir();
}
