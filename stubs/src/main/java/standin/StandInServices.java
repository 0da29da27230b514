// Stand-in server (see README): service registrations by service class, highest priority first.
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

public class StandInServices implements ServicesManager {
    private final List<RegisteredServiceProvider<?>> all = new ArrayList<>();

    @Override
    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // No ServiceRegisterEvent is called here, and the unregister methods below call no
        // ServiceUnregisterEvent, unlike Bukkit's services manager, which fires both.
        all.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
        all.sort(null);
    }

    @Override public synchronized void unregister(Object provider) { all.removeIf(r -> r.getProvider() == provider); }
    @Override public synchronized void unregisterAll(Plugin plugin) { all.removeIf(r -> r.getPlugin() == plugin); }

    @Override
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        List<RegisteredServiceProvider<T>> list = getRegistrations(service);
        return list.isEmpty() ? null : list.get(0);
    }

    @SuppressWarnings("unchecked")
    @Override
    public synchronized <T> List<RegisteredServiceProvider<T>> getRegistrations(Class<T> service) {
        List<RegisteredServiceProvider<T>> list = new ArrayList<>();
        for (RegisteredServiceProvider<?> r : all) if (r.getService() == service) list.add((RegisteredServiceProvider<T>) r);
        return list;
    }
}
