// Stand-in for the Bukkit API (see README).
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;

/** A crafting recipe with a shape of up to 3 rows; each character maps to an ingredient. */
public class ShapedRecipe implements Recipe {
    private final NamespacedKey key;
    private final ItemStack result;
    private String[] rows = new String[0];
    private final Map<Character, RecipeChoice> ingredients = new HashMap<>();

    public ShapedRecipe(NamespacedKey key, ItemStack result) { this.key = key; this.result = result.clone(); }

    /** Sets the rows; characters without an ingredient map to null, spaces are empty slots. */
    public ShapedRecipe shape(String... shape) {
        rows = shape.clone(); ingredients.clear();
        for (String row : rows) for (char c : row.toCharArray()) if (c != ' ') ingredients.put(c, null);
        return this;
    }
    public ShapedRecipe setIngredient(char key, Material material) { return setIngredient(key, new RecipeChoice.MaterialChoice(material)); }
    public ShapedRecipe setIngredient(char key, RecipeChoice choice) {
        if (!ingredients.containsKey(key)) throw new IllegalArgumentException("Symbol not in shape: " + key);
        ingredients.put(key, choice); return this;
    }

    public NamespacedKey getKey() { return key; }
    public String[] getShape() { return rows.clone(); }
    public Map<Character, RecipeChoice> getChoiceMap() { return new HashMap<>(ingredients); }
    @Override public ItemStack getResult() { return result.clone(); }
}
