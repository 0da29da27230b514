// Stand-in for the Bukkit API (see README).
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;

/** A crafting recipe of up to 9 ingredients in any arrangement. */
public class ShapelessRecipe implements Recipe {
    private final NamespacedKey key;
    private final ItemStack result;
    private final List<RecipeChoice> ingredients = new ArrayList<>();

    public ShapelessRecipe(NamespacedKey key, ItemStack result) { this.key = key; this.result = result.clone(); }

    /**
     * Bukkit throws before adding any when the count would pass 9; this stub adds until the list
     * is full, then throws.
     */
    public ShapelessRecipe addIngredient(int count, Material material) {
        for (int i = 0; i < count; i++) addIngredient(new RecipeChoice.MaterialChoice(material));
        return this;
    }
    public ShapelessRecipe addIngredient(Material material) { return addIngredient(1, material); }
    public ShapelessRecipe addIngredient(RecipeChoice choice) {
        if (ingredients.size() == 9) throw new IllegalArgumentException("Shapeless recipes cannot have more than 9 ingredients");
        ingredients.add(choice); return this;
    }

    public NamespacedKey getKey() { return key; }
    public List<RecipeChoice> getChoiceList() { return new ArrayList<>(ingredients); }
    @Override public ItemStack getResult() { return result.clone(); }
}
