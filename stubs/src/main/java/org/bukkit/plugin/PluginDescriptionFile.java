// Stand-in for the Bukkit API (see README).
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** The contents of a plugin.yml. */
public class PluginDescriptionFile {
    private final Map<String, Object> map;

    /** Reads plugin.yml; name and main are required. */
    public PluginDescriptionFile(InputStream yaml) { this(asMap(new Yaml(new SafeConstructor(new LoaderOptions())).load(yaml))); }

    public PluginDescriptionFile(Map<String, Object> map) {
        this.map = map;
        // Bukkit throws InvalidDescriptionException and also requires a version; this stub throws
        // IllegalArgumentException and lets version be absent.
        if (map.get("name") == null || map.get("main") == null) throw new IllegalArgumentException("plugin.yml needs name and main");
    }

    public PluginDescriptionFile(String name, String version, String main) { this(new LinkedHashMap<>(Map.of("name", name, "version", version, "main", main))); }

    public String getName() { return String.valueOf(map.get("name")); }
    public String getVersion() { return map.get("version") == null ? null : String.valueOf(map.get("version")); }
    public String getMain() { return String.valueOf(map.get("main")); }

    /** The commands section: name to its settings (aliases, permission, usage...). */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        Object commands = map.get("commands");
        return commands instanceof Map ? (Map<String, Map<String, Object>>) commands : Map.of();
    }

    /** The whole plugin.yml as read. */
    public Map<String, Object> getMap() { return map; }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object data) {
        if (!(data instanceof Map)) throw new IllegalArgumentException("plugin.yml is not a mapping");
        return (Map<String, Object>) data;
    }
}
