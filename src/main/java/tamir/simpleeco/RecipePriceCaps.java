package tamir.simpleeco;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;

/** Prices crafted items from what their ingredients sell for, so crafting cannot make free money. */
public final class RecipePriceCaps {
    private RecipePriceCaps() {}

    /** One crafting recipe: count of output from one item of each slot, any one of the slot's ids. */
    record Conversion(String output, int count, List<List<String>> slots) {}

    /**
     * The server's shaped and shapeless recipes. Recipes with an ingredient that is not a plain
     * item type, such as an exact item, are left out. Main thread only.
     */
    public static List<Conversion> conversions() {
        List<Conversion> out = new ArrayList<>();
        for (Iterator<Recipe> it = Bukkit.recipeIterator(); it.hasNext(); ) {
            Recipe recipe = it.next();
            List<RecipeChoice> choices = new ArrayList<>();
            if (recipe instanceof ShapedRecipe shaped) {
                Map<Character, RecipeChoice> map = shaped.getChoiceMap();
                for (String row : shaped.getShape()) for (char key : row.toCharArray()) choices.add(map.get(key));
            } else if (recipe instanceof ShapelessRecipe shapeless) {
                choices.addAll(shapeless.getChoiceList());
            } else continue;
            ItemStack result = recipe.getResult();
            List<List<String>> slots = new ArrayList<>();
            for (RecipeChoice choice : choices) {
                if (choice == null || Edition.on.none(choice)) continue;
                List<String> ids = ids(choice);
                if (ids == null || ids.isEmpty()) { slots = null; break; }
                slots.add(ids);
            }
            if (slots != null && !slots.isEmpty() && !Materials.isEmpty(result)) {
                out.add(new Conversion(Materials.idOf(result), result.getAmount(), slots));
            }
        }
        return out;
    }

    /** Paper's item type ids, else the materials of a material choice, else null. */
    private static List<String> ids(RecipeChoice choice) {
        List<String> ids = Edition.on.ids(choice);
        if (ids != null || !(choice instanceof RecipeChoice.MaterialChoice materials)) return ids;
        ids = new ArrayList<>();
        for (Material material : materials.getChoices()) ids.add(Materials.idOf(material));
        return ids;
    }

    /**
     * Prices each placeholder item that has a recipe at its cheapest recipe's ingredient value per
     * item. Placeholder ingredients are derived first; one already being derived keeps its default.
     */
    public static Map<String, Long> derive(List<Conversion> conversions, Map<String, Long> defaults, Set<String> placeholders) {
        Map<String, List<Conversion>> byOutput = new LinkedHashMap<>();
        for (Conversion conversion : conversions) {
            if (placeholders.contains(conversion.output())) byOutput.computeIfAbsent(conversion.output(), id -> new ArrayList<>()).add(conversion);
        }
        Map<String, Long> derived = new LinkedHashMap<>();
        Set<String> open = new HashSet<>();
        for (String id : byOutput.keySet()) price(id, byOutput, defaults, derived, open);
        return derived;
    }

    private static Long price(String id, Map<String, List<Conversion>> byOutput, Map<String, Long> defaults, Map<String, Long> derived, Set<String> open) {
        Long done = derived.get(id);
        if (done != null) return done;
        List<Conversion> recipes = byOutput.get(id);
        if (recipes == null || !open.add(id)) return defaults.get(id);
        long best = -1L;
        for (Conversion conversion : recipes) {
            long unit = unitPrice(conversion, ingredient -> price(ingredient, byOutput, defaults, derived, open));
            if (unit >= 0 && (best < 0 || unit < best)) best = unit;
        }
        open.remove(id);
        if (best < 0) return defaults.get(id);
        derived.put(id, best);
        return best;
    }

    /**
     * Lowers every price that is above what one item's share of its cheapest ingredients sells for,
     * repeating until lowered ingredients lower nothing more. Exempt items are never lowered.
     * Returns only the lowered prices.
     */
    public static Map<String, Long> caps(List<Conversion> conversions, Map<String, Long> prices, Set<String> exempt) {
        Map<String, Long> work = new HashMap<>(prices);
        Map<String, Long> lowered = new LinkedHashMap<>();
        boolean changed = true;
        while (changed) {
            changed = false;
            for (Conversion conversion : conversions) {
                Long now = work.get(conversion.output());
                if (now == null || exempt.contains(conversion.output())) continue;
                long cap = unitPrice(conversion, work::get);
                if (cap >= 0 && cap < now) {
                    work.put(conversion.output(), cap);
                    lowered.put(conversion.output(), cap);
                    changed = true;
                }
            }
        }
        return lowered;
    }

    /** The cheapest ingredients' value per output item, at least 1, or -1 when one has no price. */
    private static long unitPrice(Conversion conversion, Function<String, Long> price) {
        long total = 0L;
        for (List<String> slot : conversion.slots()) {
            long cheapest = -1L;
            for (String id : slot) {
                Long value = price.apply(id);
                if (value != null && (cheapest < 0 || value < cheapest)) cheapest = value;
            }
            if (cheapest < 0) return -1L;
            total = StackValueCalculator.addNonNegative(total, cheapest);
        }
        return Math.max(1L, total / conversion.count());
    }
}
