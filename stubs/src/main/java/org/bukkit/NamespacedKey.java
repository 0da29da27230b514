// Stand-in for the Bukkit API (see README).
package org.bukkit;

/** A namespaced id such as minecraft:stone. */
public final class NamespacedKey {
    public static final String MINECRAFT = "minecraft";
    private final String namespace, key;

    /**
     * Takes any strings; Bukkit rejects null or invalid namespace and key characters.
     */
    public NamespacedKey(String namespace, String key) { this.namespace = namespace; this.key = key; }

    public static NamespacedKey minecraft(String key) { return new NamespacedKey(MINECRAFT, key); }

    public String getKey() { return key; }
    @Override public boolean equals(Object o) { return o instanceof NamespacedKey k && namespace.equals(k.namespace) && key.equals(k.key); }
    @Override public int hashCode() { return namespace.hashCode() * 31 + key.hashCode(); }
    @Override public String toString() { return namespace + ":" + key; }
}
