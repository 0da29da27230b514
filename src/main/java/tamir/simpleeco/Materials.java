package tamir.simpleeco;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/** Namespaced item ids ("minecraft:oak_log") to and from materials. */
public final class Materials {
    private static final Map<String, Material> BY_ID = new HashMap<>();

    static {
        for (Material material : Material.values()) {
            if (!material.isLegacy()) BY_ID.put(idOf(material), material);
        }
    }

    private Materials() {}

    public static String idOf(Material material) {
        return material.getKey().toString();
    }

    public static String idOf(ItemStack stack) {
        return idOf(stack.getType());
    }

    /** Accepts namespaced or plain ids in any case; anything unknown gives AIR, never null. */
    public static Material material(String id) {
        String normalized = normalizeId(id);
        return normalized == null ? Material.AIR : BY_ID.getOrDefault(normalized, Material.AIR);
    }

    public static boolean isEmpty(ItemStack stack) {
        return stack == null || stack.getType().isAir() || stack.getAmount() <= 0;
    }

    /** PriceManager.normalizeItemId: trim, lower-case, add "minecraft:"; blank gives null. */
    public static String normalizeId(String id) {
        return PriceManager.normalizeItemId(id);
    }
}
