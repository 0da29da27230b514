// Stand-in for the Bukkit API (see README).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/** A YAML document as nested maps; paths are dot-separated keys ("a.b.c"). */
public class YamlConfiguration {
    private Map<String, Object> root = new LinkedHashMap<>();

    /** Replaces the contents with the document read; throws for invalid YAML or a non-mapping top level. */
    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[4096];
        for (int n; (n = reader.read(buffer)) > 0; ) text.append(buffer, 0, n);
        loadFromString(text.toString());
    }

    public void loadFromString(String text) throws InvalidConfigurationException {
        Object data;
        try { data = new Yaml(new SafeConstructor(new LoaderOptions())).load(text); }
        catch (YAMLException e) { throw new InvalidConfigurationException("Invalid YAML: " + e.getMessage(), e); }
        if (data != null && !(data instanceof Map)) throw new InvalidConfigurationException("Top level is not a mapping");
        root = data == null ? new LinkedHashMap<>() : section((Map<?, ?>) data);
    }

    public boolean contains(String path) { return get(path) != null; }

    /** The value at the path (a Map for a section), or null. */
    public Object get(String path) {
        Object value = root;
        for (String key : path.split("\\.")) {
            if (!(value instanceof Map<?, ?> map)) return null;
            value = map.get(key);
        }
        return value;
    }

    /** Sets the value at the path, creating sections on the way; null removes it. */
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> map = root;
        for (int i = 0; i < keys.length - 1; i++) {
            Object next = map.get(keys[i]);
            if (!(next instanceof Map)) {
                if (value == null) return;
                map.put(keys[i], next = new LinkedHashMap<String, Object>());
            }
            map = (Map<String, Object>) next;
        }
        if (value == null) map.remove(keys[keys.length - 1]);
        else map.put(keys[keys.length - 1], value instanceof Map<?, ?> m ? section(m) : value);
    }

    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        return root.isEmpty() ? "" : new Yaml(options).dump(root);
    }

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    /** A copy with string keys, nested mappings copied the same way. */
    private static Map<String, Object> section(Map<?, ?> map) {
        Map<String, Object> result = new LinkedHashMap<>();
        map.forEach((k, v) -> result.put(String.valueOf(k), v instanceof Map<?, ?> m ? section(m) : v));
        return result;
    }
}
