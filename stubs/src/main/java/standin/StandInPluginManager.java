// Stand-in server (see README): plug-ins by name and the event bus that calls @EventHandler methods.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class StandInPluginManager implements PluginManager {
    final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    record Handler(Plugin plugin, Listener listener, Method method, EventHandler info) {}

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Bukkit throws IllegalPluginAccessException here, while this stub throws
        // IllegalStateException.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                EventHandler info = m.getAnnotation(EventHandler.class);
                // A method with the wrong signature is skipped silently here, where Bukkit logs a
                // severe error for it.
                if (info == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
                m.setAccessible(true);
                handlers.add(new Handler(plugin, listener, m, info));
            }
        }
    }

    /** Calls the handlers of the event's class and its supertypes, lowest priority first. */
    @Override
    public void callEvent(Event event) {
        // Unlike Bukkit, there is no check that an asynchronous event is fired off the main thread
        // or a synchronous one on it.
        List<Handler> called = new ArrayList<>();
        for (Handler h : handlers) if (h.method.getParameterTypes()[0].isInstance(event)) called.add(h);
        called.sort(Comparator.comparing(h -> h.info.priority()));
        for (Handler h : called) {
            if (!h.plugin.isEnabled() || h.info.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                h.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + h.plugin.getName(),
                        e instanceof InvocationTargetException t ? t.getCause() : e);
            }
        }
    }

    @Override public Plugin getPlugin(String name) { return plugins.get(name); }
    @Override public boolean isPluginEnabled(String name) { Plugin p = plugins.get(name); return p != null && p.isEnabled(); }

    @Override
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable e) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), e);
            disablePlugin(plugin);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable e) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), e);
        }
        StandIn.server.scheduler.cancelTasks(plugin);
        StandIn.server.services.unregisterAll(plugin);
        handlers.removeIf(h -> h.plugin == plugin);
    }
}
