// Stand-in for the Bukkit API (see README).
package org.bukkit.plugin;

/** One service registration; ordered by priority, highest first. */
public class RegisteredServiceProvider<T> implements Comparable<RegisteredServiceProvider<?>> {
    private final Class<T> service;
    private final T provider;
    private final Plugin plugin;
    /**
     * Unlike Bukkit, no getPriority getter; only compareTo reads it.
     */
    private final ServicePriority priority;

    public RegisteredServiceProvider(Class<T> service, T provider, ServicePriority priority, Plugin plugin) {
        this.service = service; this.provider = provider; this.priority = priority; this.plugin = plugin;
    }

    public Class<T> getService() { return service; }
    public T getProvider() { return provider; }
    public Plugin getPlugin() { return plugin; }
    @Override public int compareTo(RegisteredServiceProvider<?> other) { return other.priority.compareTo(priority); }
}
