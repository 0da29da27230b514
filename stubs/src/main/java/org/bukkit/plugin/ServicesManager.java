// Stand-in for the Bukkit API (see README).
package org.bukkit.plugin;

import java.util.List;

public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);
    void unregister(Object provider);
    void unregisterAll(Plugin plugin);
    /** The highest-priority registration, or null. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
    <T> List<RegisteredServiceProvider<T>> getRegistrations(Class<T> service);
}
